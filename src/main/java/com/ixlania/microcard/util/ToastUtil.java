/*
 * Shows short toasts with fixed Chinese messages for a failed request and for a successful change,
 * add or delete, so that screens share one wording for each outcome.
 */
package com.ixlania.microcard.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void netError(Context context) {

        Toast.makeText(context, "请求失败，请重试", Toast.LENGTH_SHORT).show();

    }

    public static void changeSuccess(Context context) {

        Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();

    }

    public static void addSuccess(Context context) {

        Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();

    }

    public static void deleteSuccess(Context context) {

        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        
    }

}
