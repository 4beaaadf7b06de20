/*
 * Once the inherited confirm dialog is accepted, asks the server to add userName to groupId for
 * the logged-in session, then reports the reply. A "result" of "ok" shows success and posts an
 * AddCardSuccessEvent on the default EventBus. "exist" reports that the card was already added,
 * and any other value asks the user to retry. Network failures and unparseable replies show a
 * network error toast.
 */
package com.ixlania.microcard.showcard;

import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetUserShowCardActivity extends ShowCardActivity {

	@Override
	public void doClickDialogOk() {
		super.doClickDialogOk();
		// Taken from the "prefs_user_info" preferences; it is null when no session was saved and
		// is sent as is.
		String sid = getSharedPreferences("prefs_user_info", MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("groupId", groupId);
		params.put("userName", userName);
		Log.i("ShowNewCardActivity groupId = ", groupId);
		Log.i("ShowNewCardActivity userName = ", userName);
		
		client.post("https://www.card-service.example/app.entrance.php/User/addKeepUser", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(NetUserShowCardActivity.this);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Dismissed before parsing, so every branch below leaves the progress bar hidden.
				ProgressBarUtil.dismissProgressBar();
				Log.i("NetShowNewCardActivity result = ", new String(responseBody));
				try {
					// The body must be a JSON object with a string "result"; otherwise the
					// exception leads to the network error toast.
					String result = new JSONObject(new String(responseBody)).getString("result");
					Log.i("NetShowNewCardActivity result", result);
					if (result.equals("ok")) {
						ToastUtil.addSuccess(NetUserShowCardActivity.this);
						EventBus bus = EventBus.getDefault();
						bus.post(new AddCardSuccessEvent());
					} else if (result.equals("exist")) {
						Toast.makeText(NetUserShowCardActivity.this, "已经添加过，不用再添加", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NetUserShowCardActivity.this, "添加失败，请重试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(NetUserShowCardActivity.this);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(NetUserShowCardActivity.this);
			}
		});
	}
	
	/**
	 * Subscribers receive this only by subscribing to this exact nested type, not
	 * LocalUserShowCardActivity's same-named class.
	 */
	public class AddCardSuccessEvent{}

}
