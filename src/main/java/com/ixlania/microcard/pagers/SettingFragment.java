/*
 * Runs the settings tab, where each row opens another screen, picks and uploads a photo, checks
 * the app version, or signs out. The fragment registers on the default EventBus in
 * onActivityCreated and unregisters in onDestroy. This lets it receive
 * NetService.CheckVersionEvent, which runs the same check as the update row. It also posts
 * LogoutEvent and ChangePhotoEvent for other subscribers. Network calls go through AsyncHttpClient
 * and report through ToastUtil toasts. The upload also shows a progress bar from onStart until
 * success or failure.
 */
package com.ixlania.microcard.pagers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.R;
import com.ixlania.microcard.business.BusinessActivity;
import com.ixlania.microcard.changepassword.ChangePasswordActivity;
import com.ixlania.microcard.profile.ProfileActivity;
import com.ixlania.microcard.service.NetService;
import com.ixlania.microcard.service.NotificationDownloadService;
import com.ixlania.microcard.util.Constants;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The settings tab: profile, business text, password, photo, update check and log out.
 */
public class SettingFragment extends Fragment {

	/**
	 * Request code that onActivityResult matches to recognize the image picker's reply.
	 */
	private static final int REQUEST_PHOTO = 1;
	/**
	 * Set in onCreateView, which runs before onActivityCreated calls setListener, so setListener
	 * can look up the rows in it.
	 */
	private View mView;
	private EventBus bus = EventBus.getDefault();//bus 事件总线

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_setting, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bus.register(this);
		// setListener needs mView, which onCreateView has filled by this point.
		setListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregister(this);
	}

	public void setListener() {
		startOnClick(R.id.fragment_setting_profile, ProfileActivity.class);
		startOnClick(R.id.fragment_setting_business, BusinessActivity.class);
		startOnClick(R.id.fragment_setting_password, ChangePasswordActivity.class);
		mView.findViewById(R.id.fragment_setting_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PHOTO);
			}
		});
		mView.findViewById(R.id.fragment_setting_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCheckVersion();
			}
		});
		mView.findViewById(R.id.fragment_setting_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// is_ready为false，NetService不再自动登录
				SharedPreferences.Editor editor = getActivity().getSharedPreferences(Constants.PREFS_ALL_INFO_READY, Context.MODE_PRIVATE).edit();
				editor.putBoolean(Constants.is_ready, false);
				// commit writes synchronously, so the flag is stored before LogoutEvent reaches
				// subscribers.
				editor.commit();
				// LogoutEvent carries no data; subscribers act on its arrival alone.
				bus.post(new LogoutEvent());
			}
		});
	}

	/**
	 * Each row's listener captures its own activity class. For example, the profile row starts
	 * ProfileActivity from the host activity.
	 */
	private void startOnClick(int id, final Class<?> activity) {
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), activity));
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this picker's reply is handled, and only when an image was chosen. A cancelled pick
		// arrives as RESULT_CANCELED and is ignored.
		if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			try {
				// openInputStream throws when the URI cannot be read, and decodeStream returns
				// null for data that is not an image. A null bitmap then fails inside
				// doPhotoHttpPost. Both cases land in the catch below and show the network error
				// toast.
				Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
				doPhotoHttpPost(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.netError(getActivity());
			}
		}
	}

	public void doPhotoHttpPost(final Bitmap bitmap) {
		// The session id saved at sign-in, or null if none was stored.
		String sid = getActivity().getSharedPreferences(Constants.PREFS_USER_INFO, Context.MODE_PRIVATE).getString(Constants.session_id, null);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The upload is always a JPEG at quality 90, whatever format the picked file had. The
		// decoded Bitmap itself is what ChangePhotoEvent carries.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);

		AsyncHttpClient client = new AsyncHttpClient();
		// Allows up to 3 retries, waiting 2 milliseconds between them.
		client.setMaxRetriesAndTimeout(3, 2);
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		// The image goes as a multipart file part named by Constants.photo, with file name
		// photo.jpg, next to the sid field.
		params.put(Constants.photo, new ByteArrayInputStream(output.toByteArray()), "photo.jpg");
		client.post(Constants.URL_SETTING, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				Log.i("SettingFragment photo result", new String(responseBody));
				try {
					// Success needs a JSON body whose result field equals ok. Any other value, a
					// missing field, or a body that is not JSON shows the network error toast
					// instead.
					if (new JSONObject(new String(responseBody)).getString("result").equals("ok")) {
						// Subscribers receive the bitmap already in memory, so they can show the
						// new photo without fetching it.
						bus.post(new ChangePhotoEvent(bitmap));
						ToastUtil.changeSuccess(getActivity());
					} else {
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
	}

	/**
	 * 检查版本：服务器的versionName与本应用不同时，询问用户后下载
	 */
	public void doCheckVersion() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		// The request sends no parameters. The reply must be a JSON object with versionName and
		// android_url, and a missing field throws into the catch.
		client.post(Constants.URL_LOCAL_USER_GET_APP_INFO, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("SettingFragment app info", new String(responseBody));
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					final String versionName = obj.getString("versionName");
					final String android_url = obj.getString("android_url");
					// The installed versionName from PackageManager. Plain string equality is
					// used, so any difference, older or newer, offers the download.
					String myVersionName = getActivity().getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0).versionName;
					if (versionName.equals(myVersionName)) {
						Toast.makeText(getActivity(), "已是最新版本", Toast.LENGTH_SHORT).show();
						return;
					}
					new AlertDialog.Builder(getActivity())
							.setTitle("发现新版本" + versionName)
							.setMessage("是否下载新版本？")
							.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The download runs in NotificationDownloadService, which
									// receives the server's URL and version name as extras.
									Intent intent = new Intent(getActivity(), NotificationDownloadService.class);
									intent.putExtra("android_url", android_url);
									intent.putExtra("versionName", versionName);
									getActivity().startService(intent);
								}
							})
							.setNegativeButton("取消", null)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ToastUtil.netError(getActivity());
			}
		});
	}

	/**
	 * EventBus finds this method by its onEvent name and parameter type. It runs on the posting
	 * thread, since the name has no thread-mode suffix.
	 */
	public void onEvent(NetService.CheckVersionEvent event) {
		Log.i("SettingFragment", "SettingFragment receive CheckVersionEvent");
		doCheckVersion();
	}

	// 退出登录时通过EventBus发送的事件
	public class LogoutEvent {}

	// 头像修改成功后通过EventBus发送的事件
	public class ChangePhotoEvent {
		private Bitmap bitmap;

		public ChangePhotoEvent(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}
}
