/*
 * Shows at most one indeterminate, non-cancelable network progress dialog, held in a static field,
 * and dismisses it so that the next show creates a fresh one.
 */
package com.ixlania.microcard.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressBarUtil {

    public static ProgressDialog progressDialog = null;

    public static void showProgressBar(Context context) {

        // A repeated show while a dialog is held reuses that dialog.
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(context, null, "正在访问网络...", true, false);

    }

    public static void dismissProgressBar() {

        if (progressDialog != null) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;

        }

    }

}
