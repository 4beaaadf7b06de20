/*
 * Lets the user view and edit four profile fields (person name, phone, email, wechat) kept in the
 * "prefs_user_info" shared preferences. onCreate binds the EditTexts in findView and then fills
 * them from preferences in initView, so findView must run first. The submit menu item calls
 * doHttpPost once per field, and each non-empty field goes out in its own POST along with the
 * stored session id. On an "ok" reply the sent value is written back under the same key. A new
 * person name is also posted on the default EventBus as a ChangePersonNameEvent.
 */
package com.ixlania.microcard.profile;

import android.content.Context;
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

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity{
	
	/**
	 * Assigned in findView; initView and doHttpPost dereference these, so they need findView to
	 * have run.
	 */
	private EditText et_person_name;
	private EditText et_phone;
	private EditText et_email;
	private EditText et_wechat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		setTitle("基本信息");
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findView();
		initView();
	}
	
	public void findView(){
		et_person_name = (EditText)findViewById(R.id.activity_profile_person_name);
		et_phone = (EditText)findViewById(R.id.activity_profile_phone);
		et_email = (EditText)findViewById(R.id.activity_profile_email);
		et_wechat = (EditText)findViewById(R.id.activity_profile_wechat);
	}
	
	/**
	 * A missing key yields null, which leaves the field empty; each key is the same name
	 * doHttpPost later writes back.
	 */
	public void initView(){
		String person_name = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("person_name", null);
		et_person_name.setText(person_name);
		
		String phone = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("phone", null);
		et_phone.setText(phone);
		
		String email = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("email", null);
		et_email.setText(email);
		
		String wechat = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("wechat", null);
		et_wechat.setText(wechat);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_submit, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			this.finish();
			Log.i("ProfileActivity", "ProfileActivity finish");
			break;
		// Four independent requests: each shows its own progress bar and toast, they may finish in
		// any order, and one can succeed while another fails.
		case R.id.menu_submit_submit:
			doHttpPost("person_name", et_person_name);
			doHttpPost("phone", et_phone);
			doHttpPost("email", et_email);
			doHttpPost("wechat", et_wechat);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Skips empty fields, then posts "sid" plus one parameter named after item; on success, item
	 * becomes the preferences key, so stored keys match the ones initView reads.
	 */
	public void doHttpPost(final String item, final EditText et){
		// 空项不提交
		if(et.getText().toString().length() == 0){
			return;
		}
		String sid = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		// The text is captured here, so the callback stores exactly what was sent even if the user
		// edits the field before the reply.
		final String value = et.getText().toString();
		params.put(item, value);
		
		client.post("https://www.appserver.example/app.entrance.php/User/changeInfo", params, new AsyncHttpResponseHandler(){

			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(ProfileActivity.this);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				Log.i("ProfileActivity result", new String(responseBody));
				try{
					JSONObject obj = new JSONObject(new String(responseBody));
					String result = obj.getString("result");
					Log.i("ProfileActivity result", result);
					// Only a JSON reply whose "result" is "ok" updates preferences; any other
					// result, or a reply that fails to parse or lacks "result", ends in the same
					// network-error toast.
					if(result.equals("ok")){
						SharedPreferences.Editor editor = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).edit();
						editor.putString(item, value);
						editor.commit();
						// Only a person-name change is broadcast; the other three fields are only
						// stored.
						if(item.equals("person_name")){
							EventBus bus = EventBus.getDefault();
							bus.post(new ChangePersonNameEvent(value));
						}
						ToastUtil.changeSuccess(ProfileActivity.this);
					} else {
						ToastUtil.netError(ProfileActivity.this);
					}
				}catch(Exception e){
					e.printStackTrace();
					ToastUtil.netError(ProfileActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Dismisses the progress bar on failure as well, so the bar shown in onStart does
				// not stay up.
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(ProfileActivity.this);
			}
		});
	}
	
	// eventBus的event类
	public class ChangePersonNameEvent{
		/**
		 * The new name as sent to the server; the event is a non-static inner class, so it can
		 * only be created through a ProfileActivity instance.
		 */
		private String person_name;
		
		public ChangePersonNameEvent(String person_name){
			this.person_name = person_name;
		}
		
		public String getPersonName(){
			return person_name;
		}
	}
	
}
