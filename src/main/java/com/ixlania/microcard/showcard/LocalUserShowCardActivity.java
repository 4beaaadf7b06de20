/*
 * Adds a card to the local content provider once the inherited confirm dialog is accepted. The
 * flow runs doClickDialogOk, then doHttpPost, then onSuccess, then doHttpResult, then doInsertDb.
 * It fetches the details for userName, wraps them in a LocalUserChildBean, and inserts a row with
 * the inherited groupId unless that user_name is already stored. An AddCardSuccessEvent is posted
 * on the default EventBus only after an insert.
 */
package com.ixlania.microcard.showcard;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.db.ChildDbInfo;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class LocalUserShowCardActivity extends ShowCardActivity {

	private LocalUserChildBean childBean;
	
	@Override
	public void doClickDialogOk() {
		super.doClickDialogOk();
		doHttpPost();
	}
	
	public void doHttpPost() {
		AsyncHttpClient client = new AsyncHttpClient();
		// Up to 3 retries, with 2 passed as the library's retry timeout.
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		
		client.post("http://www.card-service.example/app.entrance.php/Index/getUserInfo", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(LocalUserShowCardActivity.this);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String result = new String(responseBody);
				Log.i("LocalUserCardActivity result = ", result);
				
				doHttpResult(result);
				// Dismissed after doHttpResult, so the progress bar stays up through parsing and
				// the database insert; onFailure dismisses it too.
				ProgressBarUtil.dismissProgressBar();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(LocalUserShowCardActivity.this);
			}
		});
	}
	
	public void doHttpResult(String result) {
		try {
			// getString throws if any of the four keys is missing; the catch then shows a network
			// error toast and nothing is stored.
			JSONObject obj = new JSONObject(result);
			String photo = obj.getString("photo");
			String person_name = obj.getString("person_name");
			String enterprise_name = obj.getString("enterprise_name");
			String visit_url = obj.getString("visit_url");
			
			// The reply's photo is a server-relative path, so the server host is prepended to make
			// it loadable.
			childBean = new LocalUserChildBean(person_name, "http://www.card-service.example"+photo, enterprise_name, visit_url);
			doInsertDb();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.netError(this);
		}
	}
	
	public void doInsertDb() {
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		values.put("user_name", userName);
		values.put("person_name", childBean.getPerson_name());
		values.put("photo", childBean.getPhoto());
		values.put("enterprise_name", childBean.getEnterprise_name());
		values.put("visit_url", childBean.getVisit_url());
		
		// The duplicate check matches user_name only, so a user already stored under any group is
		// not added again.
		Cursor cursor = getContentResolver().query(ChildDbInfo.ChildItems.CONTENT_URI, null, "user_name=?", new String[]{userName}, null);
		// A null cursor is treated the same as no matching rows.
		if (cursor == null || cursor.getCount() == 0) {
			getContentResolver().insert(ChildDbInfo.ChildItems.CONTENT_URI, values);
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			EventBus bus = EventBus.getDefault();
			bus.post(new AddCardSuccessEvent());
		} else {
			Toast.makeText(this, "已经添加过，不用再添加", Toast.LENGTH_SHORT).show();
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public void doTestInsertDb() {
		ContentValues values = new ContentValues();
		values.put("group_id", Integer.parseInt(groupId));
		values.put("user_name", "1000000001");
		values.put("person_name", "张三");
		values.put("photo", "http://www.card-service.example/Public/upload/2014-03-01/5311550a47f2f.jpg");
		values.put("enterprise_name", "示例科技有限公司");
		values.put("visit_url", "http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000001");
		
		Cursor cursor = getContentResolver().query(ChildDbInfo.ChildItems.CONTENT_URI, null, "user_name=?", new String[]{"1000000001"}, null);
		Log.i("LocalUserShowCardActivity", cursor+" , cursor.getCount()"+cursor.getCount());
		if (cursor == null || cursor.getCount() == 0) {
			getContentResolver().insert(ChildDbInfo.ChildItems.CONTENT_URI, values);
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			EventBus bus = EventBus.getDefault();
			bus.post(new AddCardSuccessEvent());
		} else {
			Toast.makeText(this, "已经添加过，不用再添加", Toast.LENGTH_SHORT).show();
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * EventBus matches by exact class, so this nested type is distinct from
	 * NetUserShowCardActivity's class of the same name.
	 */
	public class AddCardSuccessEvent{}
}
