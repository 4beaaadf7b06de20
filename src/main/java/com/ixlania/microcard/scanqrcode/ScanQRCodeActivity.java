/*
 * Shows a ZXing camera scanner and, once a code decodes, opens a card screen for the decoded text.
 * onCreate reads the cardListType, groupNameList and groupIdList extras, then starts
 * ScanQRCodeTask. The task sleeps briefly on a background thread, and its onPostExecute adds a
 * ZXingFragment to the container and registers the decode callback on the main thread. The
 * callback picks the net or local card activity from cardListType, forwards the text as
 * "visit_url" with both group lists, and finishes this screen.
 */
package com.ixlania.microcard.scanqrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.zxing.Result;
import com.ixlania.microcard.R;
import com.ixlania.microcard.showcard.LocalUserShowCardActivity;
import com.ixlania.microcard.showcard.NetUserShowCardActivity;

import java.util.ArrayList;

import zxing.library.DecodeCallback;
import zxing.library.ZXingFragment;

public class ScanQRCodeActivity extends ActionBarActivity {
	/**
	 * Null until ScanQRCodeTask.onPostExecute creates and attaches it.
	 */
	private ZXingFragment fragment;
	/**
	 * Must be present in the launching intent: the decode callback calls equals on it.
	 */
	private String cardListType;
	/**
	 * Both group lists are not read here, only passed on unchanged to the card screen.
	 */
	private ArrayList<String> groupNameList;
	private ArrayList<String> groupIdList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanqrcode);
		setTitle("二维码扫描");
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		cardListType = getIntent().getStringExtra("cardListType");
		groupNameList = getIntent().getStringArrayListExtra("groupNameList");
		groupIdList = getIntent().getStringArrayListExtra("groupIdList");
		
		// Fragment creation is deferred until this task completes.
		new ScanQRCodeTask().execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with a slide-down animation; super is still called afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class ScanQRCodeTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try { 
				// A 10 ms pause; the task returns nothing and only serves to run onPostExecute
				// afterwards.
				Thread.sleep(10); 
			} catch (InterruptedException e) { 
				e.printStackTrace(); 
			} 
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			fragment = new ZXingFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.activity_scanqrcode_container, fragment)
				.commit();
			
			fragment.setDecodeCallback(new DecodeCallback() {
				
				@Override
				public void handleBarcode(Result rawResult, Bitmap barcode, float scaleFactor) {
					
					Intent intent;
					// "net" selects the server-backed card screen; any other value selects the
					// local one.
					if(cardListType.equals("net")){
						intent = new Intent(ScanQRCodeActivity.this, NetUserShowCardActivity.class);
						intent.putExtra("visit_url", rawResult.getText());
					} else {
						intent = new Intent(ScanQRCodeActivity.this, LocalUserShowCardActivity.class);
						intent.putExtra("visit_url", rawResult.getText());
					}
					intent.putStringArrayListExtra("groupNameList", groupNameList);
					intent.putStringArrayListExtra("groupIdList", groupIdList);
					startActivity(intent);
					// Finishing removes the scanner from the back stack, so Back on the card
					// screen does not return here.
					ScanQRCodeActivity.this.finish();
				}
			});
		}
	}
}
