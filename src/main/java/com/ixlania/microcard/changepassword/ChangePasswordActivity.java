/*
 * Lets a logged-in user change the login password. The submit menu item runs checkUserInput, which
 * sends a request only when all three fields are filled and the new password equals its
 * confirmation. doHttpPost then posts the cached session_id with the old and new passwords. When
 * the server's "result" is "ok", the saved password in prefs_login is cleared and is_ready in
 * prefs_all_info_ready is set to false before the success toast; every other outcome shows the one
 * network-error toast.
 */
package com.ixlania.microcard.changepassword;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.R;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangePasswordActivity extends ActionBarActivity {

    /**
     * These fields are read both by checkUserInput for its checks and by doHttpPost for the values
     * sent.
     */
    private EditText et_old_password,et_new_password,et_confirm_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        setTitle("修改登录密码");
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findView();
    }
    public void findView() {
        et_old_password = (EditText)findViewById(R.id.activity_changepassword_old_password);
        et_new_password = (EditText)findViewById(R.id.activity_changepassword_new_password);
        et_confirm_password = (EditText)findViewById(R.id.activity_changepassword_confirm_new_password);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //在多个事件触发时各有区分，分别做出了处理。
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow arrives as android.R.id.home and closes the screen without sending
                // anything.
                finish();
                break;
            case R.id.menu_submit_submit:
                checkUserInput();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void checkUserInput() {
        String old_password = et_old_password.getText().toString();
        String new_password = et_new_password.getText().toString();
        String confirm_password = et_confirm_password.getText().toString();

        // Example: old "a" with an empty new field shows "未填写完" and sends nothing; old "a", new
        // "b", confirm "c" passes this check but fails the match below.
        if (TextUtils.isEmpty(old_password)||TextUtils.isEmpty(new_password)
                ||TextUtils.isEmpty(confirm_password)) {
            Toast.makeText(this, "未填写完", Toast.LENGTH_SHORT).show();
        }else{
            // The match is exact and case-sensitive; the confirmation is only checked here and is
            // never sent.
            if(new_password.equals(confirm_password)){
                doHttpPost();
            }else{
                Toast.makeText(this, "新密码不一致", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void doHttpPost (){
        String sid;
        SharedPreferences pref = getSharedPreferences("prefs_user_info", MODE_PRIVATE);
        sid = pref.getString("session_id",null);

        AsyncHttpClient client = new AsyncHttpClient();
        //第一个参数为超时尝试次数，第二个参数为超时时间
        client.setMaxRetriesAndTimeout(3,2);
        RequestParams params = new RequestParams();
        params.put("sid",sid);
        // Values are read again from the fields rather than passed from checkUserInput, so they
        // are whatever the fields hold at the moment of sending.
        params.put("oldPass",et_old_password.getText().toString());
        params.put("newPass",et_new_password.getText().toString());
        client.post("https://www.cardserver.example/app.entrance.php/User/changePass", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Shown when the request starts and dismissed in both onSuccess and onFailure.
                ProgressBarUtil.showProgressBar(ChangePasswordActivity.this);
            }

            @Override
            public void onSuccess(int code, Header[] arg1, byte[] arg2) {
                //调用dismissProgressBar方法隐藏progressbar
                ProgressBarUtil.dismissProgressBar();
                Log.i("ChangePasswordActivity",new String(arg2));
                try {
                    JSONObject jsonobject = new JSONObject(new String(arg2));
                    // A body without "result" makes getString throw, and the catch shows the same
                    // error toast as a non-ok result.
                    String result = jsonobject.getString("result");
                    if(result.equals("ok")){

                        //when success, should logout,because change password
                        SharedPreferences pref = getSharedPreferences("prefs_login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Clearing userPass is the same step MainActivity takes on a login input
                        // error before relaunching onto the login pages.
                        editor.putString("userPass", null);
                        editor.commit();
                        SharedPreferences pref_all_info = getSharedPreferences("prefs_all_info_ready", MODE_PRIVATE);
                        SharedPreferences.Editor editor_all_info = pref_all_info.edit();
                        // The flag lives in its own prefs file; the screen stays open and only the
                        // success toast follows.
                        editor_all_info.putBoolean("is_ready",false);
                        editor_all_info.commit();
                        ToastUtil.changeSuccess(ChangePasswordActivity.this);

                    }else{
                        //可能是旧密码出错了，当前为统一提示
                        ToastUtil.netError(ChangePasswordActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.netError(ChangePasswordActivity.this);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                super.onFailure(arg0, arg1, arg2, arg3);
                //调用dismissProgressBar方法隐藏progressbar
                ProgressBarUtil.dismissProgressBar();
                ToastUtil.netError(ChangePasswordActivity.this);
            }
        });
    }

}
