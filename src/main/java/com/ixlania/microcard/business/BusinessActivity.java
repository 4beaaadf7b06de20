/*
 * Lets the user edit a personal business description and save it to the server. initView fills the
 * text box from the "business" value cached in prefs_user_info; the submit menu item posts that
 * text with the cached session_id. Only a response whose "result" field is "ok" writes the new
 * text back to the cache, so the box shows it next time. Any other result, an unparsable body or a
 * failed request ends in the same network-error toast.
 */
package com.ixlania.microcard.business;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.R;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class BusinessActivity extends ActionBarActivity {

    private EditText et_business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        setTitle("个人业务介绍");
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findView();
        initView();
    }
    public void findView() {
        et_business = (EditText)findViewById(R.id.activity_business_edittext);
    }
    public void initView() {
        SharedPreferences pref = getSharedPreferences("prefs_user_info", MODE_PRIVATE);
        // Falls back to null when nothing is cached, which setText shows as an empty box.
        String business = pref.getString("business",null);
        et_business.setText(business);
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
            // The up arrow enabled in onCreate arrives as android.R.id.home and just closes the
            // screen without saving.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_submit_submit:
                doHttpPost();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void doHttpPost (){
        String sid,business;
        SharedPreferences pref = getSharedPreferences("prefs_user_info", MODE_PRIVATE);
        // The session id is read at send time from the same prefs file and is null if none was
        // stored.
        sid = pref.getString("session_id",null);
        business = et_business.getText().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        //第一个参数为超时尝试次数，第二个参数为超时时间
        client.setMaxRetriesAndTimeout(3,2);
        RequestParams params = new RequestParams();
        params.put("sid",sid);
        params.put("business",business);
        client.post("https://www.cardserver.example/app.entrance.php/User/changeInfo", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // onStart runs before the request goes out, so the progress bar covers the whole
                // request; both onSuccess and onFailure dismiss it.
                ProgressBarUtil.showProgressBar(BusinessActivity.this);
            }

            @Override
            public void onSuccess(int code, Header[] arg1, byte[] arg2) {
                //调用dismissProgressBar方法隐藏progressbar
                ProgressBarUtil.dismissProgressBar();
                Log.i("BusinessActivity result",new String(arg2));
                try {
                    JSONObject jsonobject = new JSONObject(new String(arg2));
                    // getString throws if "result" is missing, which the catch below turns into
                    // the error toast.
                    String result = jsonobject.getString("result");
                    Log.i("BusinessActivity result",result);
                    if(result.equals("ok")){
                        SharedPreferences pref = getSharedPreferences("prefs_user_info", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // The cache is updated only after the server accepts, so a rejected change
                        // leaves the old description in prefs_user_info.
                        editor.putString("business",et_business.getText().toString());
                        editor.commit();
                        ToastUtil.changeSuccess(BusinessActivity.this);
                    }else{
                        ToastUtil.netError(BusinessActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.netError(BusinessActivity.this);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                super.onFailure(arg0, arg1, arg2, arg3);
                //调用dismissProgressBar方法隐藏progressbar
                ProgressBarUtil.dismissProgressBar();
                ToastUtil.netError(BusinessActivity.this);
            }
        });
    }
}
