/*
 * Fetches a server-generated trial username, lets the user set and confirm a password, then asks
 * the server to create that account and opens MainActivity with the credentials. onCreate binds
 * the views and starts requestFreeAccount at once, and the submit listener validates the passwords
 * before calling requestInitFreeAccount. Both requests show the progress bar when they start and
 * dismiss it on success or failure. A network failure, an unparseable response or a non-"ok"
 * result goes to reTry, which leaves this screen for MainActivity.
 */
package com.ixlania.microcard.freeaccount;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.util.ProgressBarUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFreeAccountActivity extends ActionBarActivity {

    private EditText free_account_username;
    private EditText set_login_password;
    private EditText confirm_login_password;
    private Button free_account_submit_btn;

    /**
     * Set by the click listener only when validation passes, then read by the creation success
     * callback to pass as extras, so they hold the most recently submitted values.
     */
    private String username = null;
    private String password = null;

    /**
     * Becomes true only after the server answers "ok" to account creation.
     */
    private boolean initIsSuc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_free_account);

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        free_account_username = (EditText) findViewById(R.id.free_account_username);
        set_login_password = (EditText) findViewById(R.id.set_login_password);
        confirm_login_password = (EditText) findViewById(R.id.confirm_login_password);
        free_account_submit_btn = (Button) findViewById(R.id.free_account_submit_btn);


        // The username field is filled asynchronously when this response arrives, so it may still
        // be empty until then.
        requestFreeAccount();


        free_account_submit_btn.setOnClickListener(new FreeAccountInitOnClickListener());
    }

    public void requestFreeAccount() {
        AsyncHttpClient requestFreeAccountHttpClient = new AsyncHttpClient();
        // Lets the library retry the request up to 3 times before onFailure is reported.
        requestFreeAccountHttpClient.setMaxRetriesAndTimeout(3, 2);

        String requestFreeAccountUrl = "https://api.example/app.entrance.php/Index/getCommonUser/";
        // No parameters are posted, so the server alone chooses the username.
        RequestParams requestFreeAccountParams = null;

        requestFreeAccountHttpClient.post(requestFreeAccountUrl, requestFreeAccountParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                ProgressBarUtil.showProgressBar(GetFreeAccountActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);

                ProgressBarUtil.dismissProgressBar();

                // The body is decoded with the platform default charset and must be a JSON object
                // with a "user_name" key; a non-JSON body or a missing key throws JSONException
                // and ends in reTry.
                String requestFreeAccountHttpResult = new String(responseBody);
                Log.i("REQUEST-RESULT",requestFreeAccountHttpResult);
                try {
                    JSONObject requestFreeAccountHttpResultJson = new JSONObject(requestFreeAccountHttpResult);
                    String freeAccountUsername = requestFreeAccountHttpResultJson.getString("user_name");
                    free_account_username.setText(freeAccountUsername);
                } catch (JSONException e) {
                    e.printStackTrace();
                    reTry();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                ProgressBarUtil.dismissProgressBar();

                // A failure does not resend the request; it leaves this screen through reTry.
                reTry();
            }
        });

    }

    /**
     * Does not resend anything: after 1500 ms it shows an error toast, opens MainActivity without
     * credential extras and finishes this activity. The Handler binds to the calling thread's
     * looper, here the thread that runs the response callbacks.
     */
    public void reTry() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GetFreeAccountActivity.this, "体验账号获取失败，请重试！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(GetFreeAccountActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button just finishes this activity; every item, handled or not, is also passed to
        // the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class FreeAccountInitOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both inputs are trimmed, so surrounding spaces are neither compared nor sent. An
            // empty password gets the first toast, a mismatch the second; only a nonempty,
            // matching pair reaches the request.
            String loginPassword = set_login_password.getText().toString().trim();
            String confirmPassword = confirm_login_password.getText().toString().trim();

            if(loginPassword == null || "".equals(loginPassword)) {
                Toast.makeText(v.getContext(), "请输入登录密码！", Toast.LENGTH_LONG).show();
            } else if(!loginPassword.equals(confirmPassword)) {
                Toast.makeText(v.getContext(), "您两次输入的密码不一致！", Toast.LENGTH_LONG).show();
            } else {
                // The username is whatever the field holds, either the fetched value or the user's
                // edit, and the password re-read here equals loginPassword.
                username = free_account_username.getText().toString().trim();
                password = set_login_password.getText().toString().trim();
                requestInitFreeAccount(username, password);
            }
        }
    }

    public void requestInitFreeAccount(String user_name, String pw) {
        AsyncHttpClient requestFreeAccountInitHttpClient = new AsyncHttpClient();
        requestFreeAccountInitHttpClient.setMaxRetriesAndTimeout(3, 2);

        String requestFreeAccountInitUrl = "https://api.example/app.entrance.php/Index/createTryUser/";
        RequestParams requestFreeAccountInitParams = new RequestParams();

        // Sent as form fields named user_name and password.
        requestFreeAccountInitParams.put("user_name", user_name);
        requestFreeAccountInitParams.put("password", pw);

        requestFreeAccountInitHttpClient.post(requestFreeAccountInitUrl, requestFreeAccountInitParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                ProgressBarUtil.showProgressBar(GetFreeAccountActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);

                ProgressBarUtil.dismissProgressBar();

                String requestInitFreeAccountResult = new String(responseBody);
                Log.i("REQUEST-INIT-RESULT", requestInitFreeAccountResult);
                try {
                    JSONObject requestInitFreeAccountResultJson = new JSONObject(requestInitFreeAccountResult);
                    // A missing "result" key throws JSONException and is handled like a refusal.
                    // For example, {"result":"ok"} opens MainActivity with credentials, while
                    // {"result":"fail"} calls reTry.
                    String requestResult = requestInitFreeAccountResultJson.getString("result");
                    Log.i("requestResult...", requestResult);
                    if("ok".equals(requestResult)) {
                        initIsSuc = true;
                        Log.i("initIsSuc...", "true");
                        Intent toMainActivityIntent = new Intent(GetFreeAccountActivity.this, MainActivity.class);
                        // MainActivity reads the credentials under "free_account" and
                        // "free_password". Calling finish afterwards removes this screen from the
                        // back stack.
                        toMainActivityIntent.putExtra("free_account", username);
                        toMainActivityIntent.putExtra("free_password", password);
                        Log.i("username-password", String.valueOf(username));
                        startActivity(toMainActivityIntent);
                        finish();
                    } else {
                        Log.i("initIsSuc...", "false");
                        reTry();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("requestResult...", "json-exception");
                    reTry();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                ProgressBarUtil.dismissProgressBar();
                // Any HTTP error or network failure ends the same way as a refused creation.
                reTry();
            }
        });
    }
}
