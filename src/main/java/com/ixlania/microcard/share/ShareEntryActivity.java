/*
 * Lets the user pick one chat or social app from a single-choice list and share the page named by
 * the intent's visit_url and title to it as a link card with a small thumbnail. doInit registers
 * each SDK, builds the rows and starts loading the thumbnail: card pages fetch a photo path and
 * business text from a server and then download that photo, while other pages load a saved webview
 * snapshot from storage. The submit menu item calls doShare only once that load has finished, and
 * doShare maps the checked row index to a platform method. Async callbacks write the shared fields
 * that the share methods read.
 */
package com.ixlania.microcard.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixlania.microcard.R;
import com.ixlania.microcard.util.NetworkUtil;
import com.ixlania.microcard.util.ToastUtil;
import com.ixlania.microcard.util.Util;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import im.yixin.sdk.util.BitmapUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ShareEntryActivity extends ActionBarActivity {
	private IWXAPI wx_api;
	private IYXAPI yx_api;
	private IWeiboShareAPI mWeiboShareAPI = null;
	/**
	 * Index of the checked row; it starts at 0 to match the first row, which is created checked,
	 * and is overwritten only after doUpdateCheck has used the old value to uncheck that row.
	 */
	private int position = 0;
	private ListView lv_app;
	private ArrayList<ShareBean> beanList = new ArrayList<ShareBean>();
	private ShareAppListAdapter mAdapter;
	
	/**
	 * Minimum level reported by getWXAppSupportAPI at which the WeChat timeline row is offered.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private String visit_url;
	private String webTitle;
	private String userName;
	private Bitmap photo_bitmap;
	private String photo;
	private String business;
	
	/**
	 * Set by doPhotoPost's callbacks once a card page's thumbnail is ready, whether downloaded or
	 * replaced by the logo; sharing a card page waits on it.
	 */
	private boolean dataDone = false;
	/**
	 * Set only when a fetch or parse fails or there is no network, so it means a retry is allowed
	 * rather than that loading succeeded.
	 */
	private boolean loadingDone = false;
	/**
	 * Number of share rows: 4 by default and 5 when the WeChat timeline row is added; doShare uses
	 * it to choose which index layout applies.
	 */
	private int count = 4;
	/**
	 * True for card pages; shares then use the fetched business text as the description instead of
	 * an empty string.
	 */
	private boolean isCard = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_shareentry);
		setTitle("分享");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		doInit();
	}

	/**
	 * Must run before any share: it reads the intent extras, creates and registers the three SDK
	 * clients and fills beanList in display order. Only the first row starts checked, matching
	 * position 0. When supported, the timeline row goes in at index 1, which pushes the Yixin and
	 * Weibo rows down by one.
	 */
	public void doInit(){	
		visit_url = getIntent().getStringExtra("visit_url");
		webTitle = getIntent().getStringExtra("title");
		
		beanList.add(new ShareBean(R.drawable.ic_wechat, "微信好友", true));
		wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wx_api.registerApp("YOUR_WECHAT_APP_ID");
		if (wx_api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
			beanList.add(new ShareBean(R.drawable.ic_wechat_freind, "微信朋友圈", false));
			count = 5;
		}
		
		yx_api = YXAPIFactory.createYXAPI(this, "YOUR_YIXIN_APP_ID");
		yx_api.registerApp();
		beanList.add(new ShareBean(R.drawable.ic_yixin, "易信好友", false));
		beanList.add(new ShareBean(R.drawable.ic_yixin_freind, "易信朋友圈", false));
		
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		beanList.add(new ShareBean(R.drawable.ic_wb, "新浪微博", false));						
		
		lv_app = (ListView)findViewById(R.id.activity_shareentry_listview);
		mAdapter = new ShareAppListAdapter(this, beanList);
		lv_app.setAdapter(mAdapter);
		// doUpdateCheck runs before position is overwritten because it needs the previous index to
		// uncheck the old row.
		lv_app.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("ShareEntryActivity", "onItemClick");
				doUpdateCheck(position);
				ShareEntryActivity.this.position = position;
			}
		});
		
		// Card pages get their thumbnail and description from the server, keyed by the last URL
		// segment; any other page uses the saved snapshot.
		if(visit_url.startsWith("http://www.card-service.example/mobile.entrance.php/Index/")){
			isCard = true;
			doCutString();
			doHttpPost();
		} else {
			getWebViewSnapShot();
		}
	}
	
	/**
	 * Loads the saved webview snapshot, scaled toward 56x56, into photo_bitmap; on failure the app
	 * logo is used instead, so either callback leaves a bitmap that unblocks sharing for non-card
	 * pages.
	 */
	public void getWebViewSnapShot(){		
		setSupportProgressBarIndeterminateVisibility(true);
		ImageSize targetImageSize = new ImageSize(56, 56);
		String uri = "file:///mnt/sdcard/webview_snapshot.png";	
		ImageLoader.getInstance().loadImage(uri, targetImageSize, new SimpleImageLoadingListener(){			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				setSupportProgressBarIndeterminateVisibility(false);
				photo_bitmap = loadedImage;
				Log.i("ShareEntryActivity", "getWebViewSnapShot complete");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				setSupportProgressBarIndeterminateVisibility(false);
				photo_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
			}
			
		});
	}
	
	/**
	 * Keeps one row checked: it unchecks the row at the stored index, checks the clicked one and
	 * refreshes the list, while clicking the row that is already checked changes nothing. The
	 * caller updates the stored index afterwards.
	 */
	public void doUpdateCheck(int position){
		if(position != this.position){
			beanList.get(this.position).setCheck(false);
			beanList.get(position).setCheck(true);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_submit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// The action bar up arrow simply closes the screen.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_submit_submit:
			// Card pages cannot be shared until dataDone, other pages until their snapshot is
			// loaded. If the last attempt failed, the request is sent again. The toast shows in
			// both cases.
			if(visit_url.startsWith("http://www.card-service.example/mobile.entrance.php/Index/")){
				if(dataDone)
					doShare();
				else{
					if(loadingDone)
						doHttpPost();
					Toast.makeText(ShareEntryActivity.this, "正在加载数据", Toast.LENGTH_SHORT).show();
				}
			}
			else if(photo_bitmap != null) {
				doShare();
			}
			else {
				Toast.makeText(ShareEntryActivity.this, "正在加载数据", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the checked row to a platform, with two layouts because the WeChat timeline row exists
	 * only when count is 5. For example, with count 4 the rows are WeChat, Yixin, Yixin timeline
	 * and Weibo, so position 1 calls shareYX; with count 5 the same position 1 calls
	 * shareWXFriend.
	 */
	public void doShare(){
		if(count == 5){
			switch(position){
			case 0:
				shareWX();
				break;
			case 1:
				shareWXFriend();
				break;
			case 2:
				shareYX();
				break;
			case 3:
				shareYXFriend();
				break;
			case 4:
				shareWB();
				break;
			}
		} else{
			switch(position){
			case 0:
				shareWX();
				break;
			case 1:
				shareYX();
				break;
			case 2:
				shareYXFriend();
				break;
			case 3:
				shareWB();
				break;
			}
		}
	}
	
	/**
	 * Sends the page to a WeChat chat as a link; thumbData comes from the current photo_bitmap, so
	 * this relies on the thumbnail load having finished.
	 */
	public void shareWX(){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = visit_url;		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = webTitle;
		if(isCard)
			msg.description = business;
		else
			msg.description = "";
		msg.thumbData = Util.bmpToByteArray(photo_bitmap, false);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wx_api.sendReq(req);		
	}
	
	/**
	 * Builds the same message as shareWX, but the scene posts it to the WeChat timeline instead of
	 * a chat.
	 */
	public void shareWXFriend(){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = visit_url;		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = webTitle;
		if(isCard)
			msg.description = business;
		else
			msg.description = "";
		msg.thumbData = Util.bmpToByteArray(photo_bitmap, false);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wx_api.sendReq(req);
	}
	
	/**
	 * Yixin counterpart of shareWX, built from the same title, description and thumbnail.
	 */
	public void shareYX(){
		YXWebPageMessageData webpage = new YXWebPageMessageData();
		webpage.webPageUrl = visit_url;
		YXMessage msg = new YXMessage(webpage);
		msg.title = webTitle;
		if(isCard)
			msg.description = business;
		else
			msg.description = "";
		msg.thumbData = BitmapUtil.bmpToByteArray(photo_bitmap, false);
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// 0: send to a single contact
		req.scene = 0;
		yx_api.sendRequest(req);
	}
	
	/**
	 * Same as shareYX except for the scene value.
	 */
	public void shareYXFriend(){
		YXWebPageMessageData webpage = new YXWebPageMessageData();
		webpage.webPageUrl = visit_url;
		YXMessage msg = new YXMessage(webpage);
		msg.title = webTitle;
		if(isCard)
			msg.description = business;
		else
			msg.description = "";
		msg.thumbData = BitmapUtil.bmpToByteArray(photo_bitmap, false);
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// 1: post to the timeline
		req.scene = 1;
		yx_api.sendRequest(req);
	}
	
	/**
	 * Sends only when the Weibo app is installed and supports the SDK API. If the app is not
	 * installed, this just registers a listener that shows a toast when the user cancels the
	 * download; if it is installed but unsupported, a toast says sharing is not possible.
	 */
	public void shareWB(){		
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(ShareEntryActivity.this, "取消下载",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
			mWeiboShareAPI.getWeiboAppSupportAPI();
			sendSingleMessage();
		} else {
			Toast.makeText(
					this,
					"微博客户端不支持SDK分享或微博客户端未安装或微博客户端是非官方版本",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a Weibo web page object in which a fresh GUID identifies the object, actionUrl holds
	 * the shared link and the title doubles as the default post text. The transaction id is the
	 * current time in milliseconds.
	 */
	public void sendSingleMessage() {

		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = webTitle;
		if(isCard)
			mediaObject.description = business;
		else
			mediaObject.description = "";		
		// 设置 Bitmap 类型的缩略图到网页对象里
		mediaObject.setThumbImage(photo_bitmap);
		mediaObject.actionUrl = visit_url;
		mediaObject.defaultText = webTitle;

		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = mediaObject;

		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		mWeiboShareAPI.sendRequest(request);
	}

	/**
	 * Tags a request with its type followed by the current time in milliseconds; for example, type
	 * "webpage" at time 1234 gives "webpage1234", and a null type yields the time alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * Takes the user name from the last path segment of visit_url: a URL ending in /Index/abc
	 * gives abc, and because String.split drops trailing empty strings, /Index/abc/ gives abc as
	 * well.
	 */
	public void doCutString(){
		String[] array = visit_url.split("/");
		userName = array[array.length - 1];
		Log.i("WXEntryActivity userName =", userName);
	}
	
	/**
	 * First step of the card-page chain doHttpPost, doHttpResult, doPhotoPost. With no network it
	 * only shows a toast and sets loadingDone so the submit item can retry; otherwise it posts
	 * userName with a 3 second timeout.
	 */
	public void doHttpPost(){
		if (!NetworkUtil.isConnect(ShareEntryActivity.this)) {
			Toast.makeText(ShareEntryActivity.this, "当前网络不可用，请检查", Toast.LENGTH_SHORT).show();
			loadingDone = true;
		}
		else{
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(3 * 1000);
			RequestParams params = new RequestParams();
			params.put("userName", userName);
			client.post("http://www.cardhost.example/app.entrance.php/Index/getUserInfo", params, new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					super.onStart();
					// The spinner shown here is hidden by whichever step ends the chain:
					// onFailure, the parse error path or the image callbacks.
					setSupportProgressBarIndeterminateVisibility(true);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The body is decoded with the platform default charset before it is parsed.
					String result = new String(responseBody);
					Log.i("WXEntryActivity result = ", result);
					doHttpResult(result);								
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					setSupportProgressBarIndeterminateVisibility(false);
					ToastUtil.netError(ShareEntryActivity.this);	
					loadingDone = true;
				}				
			});
		}
	}
	
	/**
	 * Expects a JSON object with string fields photo and business; if the body is not JSON or
	 * either field is missing, the constructor or getString throws and the catch marks the load as
	 * retryable. On success it moves on to download the photo.
	 */
	public void doHttpResult(String result){
		try{
			JSONObject obj = new JSONObject(result);
			photo = obj.getString("photo");
			business = obj.getString("business");
			doPhotoPost();
		} catch (Exception e){
			e.printStackTrace();
			ToastUtil.netError(this);
			setSupportProgressBarIndeterminateVisibility(false);
			loadingDone = true;
		}		
	}
	
	/**
	 * The photo field is a path appended to the server host, and the image is cached in memory and
	 * on disk and scaled toward 56x56. Both callbacks set dataDone, and failure substitutes the
	 * app logo, so card-page sharing is unblocked as soon as either one runs.
	 */
	public void doPhotoPost(){
		ImageSize targetImageSize = new ImageSize(56, 56);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();
		
		ImageLoader.getInstance().loadImage("http://www.cardhost.example" + photo, targetImageSize, options, new SimpleImageLoadingListener(){			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				setSupportProgressBarIndeterminateVisibility(false);
				photo_bitmap = loadedImage;
				Log.i("WXEntryActivity", "onLoadingComplete");
				dataDone = true;
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				setSupportProgressBarIndeterminateVisibility(false);
				photo_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
				dataDone = true;
			}
			
		});
	}
}
