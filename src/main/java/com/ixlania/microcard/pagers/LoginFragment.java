/*
 * Shows a login form, prefills it from saved credentials or from a free account passed in the
 * fragment arguments, and posts the entered name and password to the card service. Once the host
 * activity exists, the widgets are looked up and filled. A login click checks connectivity, then
 * checkUserInput validates the text and stores it in the username and password fields, and
 * doHttpPost sends them. A body of exactly loginFail shows an error; any other body goes to
 * doHttpResult, which saves the profile, the credentials and a ready flag to three preference
 * files and then posts a LoginSuccessEvent on the default EventBus.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.R;
import com.ixlania.microcard.freeaccount.GetFreeAccountActivity;
import com.ixlania.microcard.util.NetworkUtil;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; findView looks the widgets up inside it, so it must be
     * set before onActivityCreated runs.
     */
    private View mView;

    private EditText et_username,et_password;
    private Button btn_login,btn_contact;

    /**
     * Text captured by checkUserInput at click time; doHttpPost sends these values and
     * doHttpResult saves them as the remembered login, so both read these fields rather than the
     * EditTexts.
     */
    private String username,password;

    /**
     * Free account credentials from the fragment arguments; initView uses them only when no
     * username has been saved.
     */
    private String free_account,free_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_login, container, false);

        Bundle mBundle = getArguments();

        // getArguments is used without a check, so this fragment expects to be created with an
        // arguments bundle; a missing key just leaves the field null.
        free_account = mBundle.getString("free_account");
        free_password = mBundle.getString("free_password");

        Log.i("FREE_ACCOUNT--LoginFragment:", "free_account:" + free_account);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up first because initView fills them and setListener attaches click
        // handlers to them.
        findView();
        initView();
        setListener();
    }

    public void findView(){
        et_username = (EditText) mView.findViewById(R.id.fragment_login_username);
        et_password = (EditText) mView.findViewById(R.id.fragment_login_password);
        btn_login = (Button) mView.findViewById(R.id.fragment_login_btn_login);
        btn_contact = (Button) mView.findViewById(R.id.fragment_login_btn_contact);
    }

    public void initView(){
        // These locals shadow the username and password fields, which stay untouched here until
        // checkUserInput runs.
        String  username = getActivity().getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("userName", null);
        String  password = getActivity().getSharedPreferences("prefs_login",Context.MODE_PRIVATE).getString("userPass", null);

        if (username != null) {
            et_username.setText(username);
            btn_contact.setVisibility(View.INVISIBLE);
        }

        if (password != null) {
            et_password.setText(password);
        }

        // A saved username takes priority, and the free account fills both boxes only when none is
        // saved. For example, with empty prefs and free_account set, both boxes get the free
        // credentials and the contact button is hidden. A password saved without a username is
        // overwritten here.
        if(username == null && free_account != null){
            et_username.setText(free_account);
            et_password.setText(free_password);
            btn_contact.setVisibility(View.INVISIBLE);
        }
    }

    public void setListener(){
        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no connection nothing is read from the form and no request is made; only
                // the toast appears.
                if (NetworkUtil.isConnect(getActivity())) {
                    // 检查用户名和密码如果为空就提示用户输入
                    checkUserInput();
                } else {
                    Toast.makeText(getActivity(), "无法连接网络",
                            Toast.LENGTH_SHORT).show();

                }

            }
        });

        btn_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到获取免费账号页面
                Intent intent = new Intent(getActivity(), GetFreeAccountActivity.class);
                // Opens the free account screen on top of this one; nothing here waits for a
                // result from it.
                startActivity(intent);

            }
        });
    }

    public void checkUserInput(){
        username = et_username.getText().toString();
        password = et_password.getText().toString();

        Log.i(this+"", username);

        // TextUtils.isEmpty rejects only null or zero-length text, so a name made of spaces is
        // still sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), "请填写用户名和密码", Toast.LENGTH_SHORT).show();
        } else {
            // 开始检查用户名和密码是否正确
            doHttpPost();
        }
    }

    public void doHttpPost(){
        AsyncHttpClient client = new AsyncHttpClient();
        // Lets the client retry the request up to three times.
        client.setMaxRetriesAndTimeout(3, 2);
        RequestParams params = new RequestParams();
        params.put("userName", username);
        params.put("userPass", password);
        String loginUrl = "https://www.card-service.example/app.entrance.php";
        client.post(loginUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The progress bar shown here is dismissed in both onSuccess and onFailure, so
                // every finished request clears it.
                ProgressBarUtil.showProgressBar(getActivity());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                ProgressBarUtil.dismissProgressBar();
                // The body is decoded with the platform default charset.
                String result = new String(responseBody);
                //返回内容含session_id，不写入日志
                Log.i("LoginFragment result = " ,"length = " + result.length());
                // Only a body that is exactly loginFail counts as wrong credentials. Any other
                // text, even loginFail with extra whitespace, goes to doHttpResult, and if it is
                // not the expected JSON it ends in the network error toast there.
                if (result.equals("loginFail")) {
                    Toast.makeText(getActivity(), "账号或者密码错误", Toast.LENGTH_SHORT).show();
                } else {
                    doHttpResult(result);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                ProgressBarUtil.dismissProgressBar();
                // 显示错误信息
                Toast.makeText(getActivity(), "登录失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void doHttpResult(String result){
        Log.i("result = ", "length = " + result.length());
        try {
            // Every value is read before any preference is written, so a missing key or malformed
            // body throws into the catch below and leaves all three preference files as they were.
            JSONObject json = new JSONObject(result);
            String sessionId = json.getString("session_id");
            JSONObject jsonUserInfo = json.getJSONObject("userInfo");
            String user_id = jsonUserInfo.getString("user_id");
            String user_name = jsonUserInfo.getString("user_name");
            String visit_dimensions_code = jsonUserInfo.getString("visit_dimensions_code");
            String enterprise_id = jsonUserInfo.getString("enterprise_id");
            String enterprise_name = jsonUserInfo.getString("enterprise_name");
            // getString returns the text null for a JSON null, so fields are compared with that
            // text. user_name, visit_dimensions_code, job, visit_url and photo are not converted
            // and would keep the text null.
            if (enterprise_name.equals("null")) {
                enterprise_name = "";
            }

            // 将后台返回的"null"转为空串保存在本地
            String person_name = jsonUserInfo.getString("person_name");
            if (person_name.equals("null")) {
                person_name = "";
            }else {
                person_name = jsonUserInfo.getString("person_name");
            }

            String job = jsonUserInfo.getString("job");
            String visit_url = jsonUserInfo.getString("visit_url");

            String wechat = jsonUserInfo.getString("wechat");
            if (wechat.equals("null")) {
                wechat = "";
            }else {
                wechat = jsonUserInfo.getString("wechat");
            }

            String phone = jsonUserInfo.getString("phone");
            if (phone.equals("null")) {
                phone = "";
            }else {
                phone = jsonUserInfo.getString("phone");
            }

            String email = jsonUserInfo.getString("email");
            if (email.equals("null")) {
                email = "";
            }else {
                email = jsonUserInfo.getString("email");
            }

            String business = jsonUserInfo.getString("business");
            if (business.equals("null")) {
                business = "";
            }else {
                business = jsonUserInfo.getString("business");
            }

            String photo = jsonUserInfo.getString("photo");

            // 将用户信息保存到sharedprefrences
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs_user_info",
                    Context.MODE_PRIVATE).edit();
            editor.putString("session_id", sessionId);
            editor.putString("user_id", user_id);
            editor.putString("user_name", user_name);
            // The server value is appended to the fixed site prefix, so a value of /a.png is
            // stored as the prefix followed by /a.png; photo below is joined the same way.
            editor.putString("visit_dimensions_code", "http://www.card-service.example"
                    + visit_dimensions_code);
            editor.putString("enterprise_id", enterprise_id);
            editor.putString("enterprise_name", enterprise_name);
            editor.putString("person_name", person_name);
            editor.putString("job", job);
            editor.putString("visit_url", visit_url);
            editor.putString("wechat", wechat);
            editor.putString("phone", phone);
            editor.putString("email", email);
            editor.putString("business", business);
            editor.putString("photo", "http://www.card-service.example" +
                    photo);
            // commit writes synchronously, so the profile is on disk before the credentials and
            // the ready flag are saved and before the event is posted.
            editor.commit();

            // 记住密码
            SharedPreferences.Editor loginEditor = getActivity().getSharedPreferences("prefs_login", Context.MODE_PRIVATE).edit();
            loginEditor.putString("userName", username);
            loginEditor.putString("userPass", password);
            loginEditor.commit();

            SharedPreferences.Editor editor_all_info = getActivity().getSharedPreferences("prefs_all_info_ready", Context.MODE_PRIVATE).edit();
            // Set only after the profile and the credentials have both been committed.
            editor_all_info.putBoolean("is_ready", true);
            editor_all_info.commit();

            EventBus bus = EventBus.getDefault();
            // Posted last, so subscribers reacting to the login can already read all the saved
            // preferences.
            bus.post(new LoginSuccessEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while parsing or saving is reported as a network error, not as wrong
            // credentials.
            ToastUtil.netError(getActivity());
        }
    }

    // 登录成功后通过EventBus发送的事件
    public class LoginSuccessEvent{
        private boolean loginSucceess;

        /**
         * Non-static inner class, so each event keeps a reference to the fragment that created it;
         * the post in doHttpResult passes true.
         */
        public LoginSuccessEvent(boolean loginSucceess) {
            this.loginSucceess = loginSucceess;
        }
    }

}
