/*
 * Downloads an update APK from the URL passed in the start intent, shows progress in an ongoing
 * notification, then saves the file to external storage and opens the system installer on it.
 * onStartCommand stores the intent extras in fields and starts the request. The handler's
 * callbacks build, update and finally replace the notification, and on success doWriteToFile
 * deletes the file unless hasSameSigner confirms this app's package name and signing certificates.
 * The service stops itself after success or failure, and every start reuses the same notification
 * id and overwrites the URL and version fields.
 */
package com.ixlania.microcard.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.ixlania.microcard.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.http.Header;

/**
 * 通知栏下载APK
 * 
 *
 */
public class NotificationDownloadService extends Service {
	
	private String android_url;
	private String versionName;
	private NotificationManager notificationManager;
	/**
	 * A fixed id means every notify call replaces the same notification instead of stacking new
	 * ones; cancel uses the same id.
	 */
	private int notificationId = 100;
	private NotificationCompat.Builder notifyBuilder;
	/**
	 * Time of the last notification update; onProgress uses it to limit how often the notification
	 * refreshes.
	 */
	private long notifyTime;
	private AsyncHttpClient client;

	public NotificationDownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both extras are read without checks. versionName also names the saved file and appears
		// in the notification title.
		android_url = intent.getStringExtra("android_url");
		versionName = intent.getStringExtra("versionName");
		
		doHttpGet();
		
		// 服务被系统结束后重启时重新传入intent，继续下载
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * 根据url下载文件
	 */
	public void doHttpGet() {
		client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(10, 2);
		// The handler matches the response Content-Type against these patterns; .* accepts any
		// type.
		String[] allowedType = {".*"};
		client.get(android_url, new BinaryHttpResponseHandler(allowedType) {
			
			@Override
			public void onStart() {
				super.onStart();
				//初始化通知栏
				notifyBuilder = new NotificationCompat.Builder(NotificationDownloadService.this)
							.setContentTitle("蛮名片"+ versionName)
							.setContentText("正在下载...")
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_large))
							.setSmallIcon(R.drawable.ic_notify_small)
							.setTicker("正在下载蛮名片")
							.setAutoCancel(false)
							.setOngoing(true);
				// The builder is only created here, so onProgress, onSuccess and onFailure all
				// depend on onStart having run first.
				notificationManager.notify(notificationId, notifyBuilder.build());
				notifyTime = System.currentTimeMillis();
				Toast.makeText(NotificationDownloadService.this, "后台正在下载蛮名片", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				//通知栏更新
				long nowTime = System.currentTimeMillis();
				// Refreshes at most once every 300 ms, but always on the last chunk so 100% is
				// shown. Example: 512000 of 2048000 bytes gives 512000/2048000*100 = 25.
				if(nowTime - notifyTime > 300L || (bytesWritten == totalSize)) {
					int progress = (int) (((float) bytesWritten / (float) totalSize) * 100);
					notifyBuilder.setProgress(100, progress, false)
								 .setContentInfo(progress+"%");
					notificationManager.notify(notificationId, notifyBuilder.build());
					notifyTime = System.currentTimeMillis();
				}
			}

			@Override
			public void onSuccess(byte[] binaryData) {
				//完成下载通知
				notifyBuilder.setContentText("下载完成");
				notificationManager.notify(notificationId, notifyBuilder.build());
				//将文件写入SD卡
				doWriteToFile(binaryData);
				// The notification is cancelled right after the write, so it disappears whether or
				// not the file was valid.
				notificationManager.cancel(notificationId);
				stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				super.onFailure(statusCode, headers, binaryData, error);
				// On failure the notification becomes dismissible and no longer ongoing, and it
				// stays visible after stopSelf.
				notifyBuilder.setContentText("下载失败，请重试")
					.setAutoCancel(true)
					.setOngoing(false);
				notificationManager.notify(notificationId, notifyBuilder.build());
				stopSelf();
			}
		});
	}
	
	/**
	 * 写入到文件
	 */
	public void doWriteToFile(byte[] data) {
		// An empty body returns with no toast and no file.
		if (data.length == 0) {
			return;
		}
		String sdStatus = Environment.getExternalStorageState();
		// Only the writable MEDIA_MOUNTED state is accepted; read-only media is rejected here too.
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("TestFile",
					"SD card is not avaiable/writeable right now.");
			Toast.makeText(NotificationDownloadService.this, "SD卡不可用，安装不成功",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			File sdcardDir = Environment.getExternalStorageDirectory();
			// The same version name maps to the same file, and FileOutputStream truncates it, so a
			// repeated download overwrites the earlier copy.
			File file = new File(sdcardDir, "ManCard_" + versionName + ".apk");

			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				bos.write(data, 0, data.length);
				bos.flush();
			} finally {
				// Closing in finally releases the streams even when write throws. The exception
				// then reaches the outer catch and shows the storage toast.
				bos.close();
				fos.close();
			}
			// The check runs after the file is on disk because getPackageArchiveInfo reads from a
			// file path.
			if (!hasSameSigner(file)) {
				file.delete();
				Toast.makeText(NotificationDownloadService.this, "安装包无效，安装不成功",
						Toast.LENGTH_SHORT).show();
				return;
			}
			doInstanllApp(file);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(NotificationDownloadService.this, "SD卡不可用，安装不成功",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 检查APK的包名与签名是否与本应用一致
	 */
	private boolean hasSameSigner(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// An unparseable file, an archive without signatures or a different package name is
			// rejected before the installed package is looked up.
			if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so both the signatures and their
			// order must match.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// Thrown if this app's own package cannot be found; the archive is then treated as not
			// matching.
			return false;
		}
	}

	/**
	 * 安装APK到本机
	 *
	 */
	private void doInstanllApp(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK, otherwise
		// startActivity throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("NotificationDownloadService", "onDestroy");
	}
}
