/*
 * Shows a card page from the "visit_url" intent extra in a pull-to-refresh WebView and lets the
 * user share it. The WebViewClient and WebChromeClient callbacks set the shared flags loadingDone,
 * isError, startCount and isRefresh, and the share menu item reads the first two before calling
 * doShare. doShare opens ShareEntryActivity directly for pages under one fixed card prefix. For
 * any other page it first saves a PNG of the WebView's drawing cache to external storage, using
 * the handler's DELAY message and then its FILE message. findView must run before initView,
 * because initView configures the wv_card that findView obtains.
 */
package com.ixlania.microcard.showcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.ixlania.microcard.R;
import com.ixlania.microcard.share.ShareEntryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClickChildShowCardActivity extends ActionBarActivity {

	private PullToRefreshWebView mPullToRefreshWebView;
	private WebView wv_card;
	private String visit_url;
	private String webTitle;
	/**
	 * Becomes true only when progress reaches 100; until then sharing is refused with a toast.
	 */
	private boolean loadingDone = false;
	private boolean isError = false;
	/**
	 * Counts onPageStarted calls within one load and is reset to 0 at 100% progress. A second
	 * start in the same load, such as a redirect, therefore does not clear an isError set after
	 * the first start.
	 */
	private int startCount = 0;
	/**
	 * True while a pull-to-refresh reload runs; it makes the progress callback finish the pull
	 * view instead of toggling the action bar spinner.
	 */
	private boolean isRefresh = false;
	
	private static final int FILE = 1;
	private static final int DELAY = 2;
	/**
	 * Built without a Looper, so it handles messages on the thread that creates the activity.
	 * DELAY captures and saves the screenshot and then queues FILE, which opens the share screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FILE: // 图片分享
				// The cached bitmap is released only after savePhotoBitmap has finished writing
				// it.
				wv_card.destroyDrawingCache();
				Intent intent = new Intent(ClickChildShowCardActivity.this, ShareEntryActivity.class);
				intent.putExtra("visit_url", visit_url);
				intent.putExtra("title", webTitle);
				startActivity(intent);
				break;
			case DELAY: // 截图
				// Works only because initView enabled the drawing cache on wv_card.
				final Bitmap bitmap = wv_card.getDrawingCache(true);
				Runnable savePhoto = new Runnable() {
					@Override
					public void run() {
						savePhotoBitmap(bitmap);
						handler.sendEmptyMessage(FILE);
					}
				};
				// run() is called directly, not on a new thread, so the file is written or has
				// failed before FILE is queued.
				savePhoto.run();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_showcard);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		findView();
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_share, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_share_share:
			// Both checks are needed: a finished load may still have hit an error.
			if (loadingDone) {
				if (isError) {
					Toast.makeText(this, "无法访问网页", Toast.LENGTH_SHORT).show();
				} else {
					doShare();
				}
			} else {
				Toast.makeText(this, "网页未加载完成", Toast.LENGTH_SHORT).show();
			}
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void findView() {
		mPullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.activity_showcard_webview);
		wv_card = mPullToRefreshWebView.getRefreshableView();
		
		mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// Set before reload so that onProgressChanged completes the pull view rather than
				// showing the action bar spinner.
				isRefresh = true;
				wv_card.reload();
			}
		});
	}
	
	public void initView() {
		
		visit_url = getIntent().getStringExtra("visit_url");
		Log.i("visit_url", visit_url);
		
		if (visit_url != null) {
			WebSettings wvSet = wv_card.getSettings();
			wvSet.setJavaScriptEnabled(true);
			
			wv_card.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.i("ClickChildShowCardActivity page finish", "page finish");
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.i("ClickChildShowCardActivity page start", "page start");
					
					// only the first start of a load resets the state
					startCount++;
					if (startCount == 1) {
						loadingDone = false;
						isError = false;
					}
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					Log.i("ClickChildShowCardActivity page error", "page error, errorCode = " + errorCode);
					// Stays true until the first onPageStarted of the next load.
					isError = true;
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i("ClickChildShowCardActivity override url", url);
					if (url != null) {
						// A "tel:" link opens the dialer with the text after the 4-character
						// prefix. Any other link loads in this WebView and becomes visit_url, so
						// sharing uses the page currently shown. Returning true stops the WebView
						// from handling the URL itself as well.
						if (url.startsWith("tel:")) {
							String phone = url.substring(4);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"+phone));
							startActivity(intent);
						} else {
							wv_card.loadUrl(url);
							visit_url = url;
						}
					}
					return true;
				}
			});
			
			wv_card.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					if (!isRefresh) {
						setSupportProgressBarIndeterminateVisibility(true);
					}
					Log.i("ClickChildShowCardActivity newProgress", newProgress+"");
					// At 100 the load is marked done and startCount is reset for the next load;
					// either the spinner is hidden or the pull view is completed, depending on
					// isRefresh.
					if (newProgress == 100) { // 加载完成
						loadingDone = true;
						startCount = 0;
						if (!isRefresh) {
							setSupportProgressBarIndeterminateVisibility(false);
						}
						if (isRefresh) {
							mPullToRefreshWebView.onRefreshComplete();
							isRefresh = false;
						}
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Used as the share title; it stays null if no title has arrived yet.
					webTitle = title;
				}
			});
			
			// Required before the DELAY message can read getDrawingCache.
			wv_card.setDrawingCacheEnabled(true);
			wv_card.loadUrl(visit_url);
		}
		
	}
	
	public void doShare() {
		// Card pages under this prefix are shared by URL and title alone; any other page needs a
		// screenshot first.
		if (visit_url.startsWith("http://www.card-service.example/mobile.entrance.php/Index/")) {
			Intent intent = new Intent(this, ShareEntryActivity.class);
			intent.putExtra("visit_url", visit_url);
			intent.putExtra("title", webTitle);
			startActivity(intent);
		} else {
			Toast.makeText(this, "正在截图，请稍等", Toast.LENGTH_LONG).show();
			// The capture runs 100 ms later on the handler, through the DELAY message.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(DELAY);
				}
			}, 100L);
		}
	}
	
	/**
	 * 分享保存截图到本地
	 * 
	 * @param mBitmap
	 */
	public void savePhotoBitmap(Bitmap mBitmap) {
		// A fixed name in the external storage root, so each share overwrites the previous
		// snapshot.
		File fullPath = new File(Environment.getExternalStorageDirectory(),
				"webview_snapshot.png");
		if (fullPath.exists()) {
			fullPath.delete();
		}
		try {
			fullPath.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(fullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// 无法写入时不保存截图，分享时使用默认图标
			return;
		}
		try {
			// PNG is lossless, so the quality value 100 has no effect; the finally block closes
			// the stream even if flushing fails.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
