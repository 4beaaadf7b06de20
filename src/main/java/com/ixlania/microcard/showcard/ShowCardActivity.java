/*
 * Shows a card page in a pull-to-refresh WebView and, from the submit menu item, a dialog of
 * groups as radio rows. The intent supplies the page URL and two parallel lists, group names and
 * group ids, that share positions. The dialog tracks the chosen row in checkPosition. On OK it
 * maps that position through the id list to groupId before calling the hook.
 */
package com.ixlania.microcard.showcard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.ixlania.microcard.R;
import com.ixlania.microcard.pagers.GroupAdapter;
import com.ixlania.microcard.pagers.GroupBean;

import java.util.ArrayList;

/**
 * Base screen of a scanned or found card: shows the card page at visit_url and lets the user pick
 * a group for it. doClickDialogOk is empty here; userName and groupId are set before it is called.
 */
public class ShowCardActivity extends ActionBarActivity {
	protected String visit_url;
	protected String userName;//visit_url的最后一段
	protected String groupId;//所选分组的id
	protected ArrayList<String> groupNameList;
	protected ArrayList<String> groupIdList;
	protected int checkPosition = 0;//所点到的单选框位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showcard);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// visit_url must be present in the intent, because the split below needs a non-null
		// string.
		visit_url = getIntent().getStringExtra("visit_url");
		groupNameList = getIntent().getStringArrayListExtra("groupNameList");
		groupIdList = getIntent().getStringArrayListExtra("groupIdList");
		// The last slash-separated part becomes userName; for example, a URL ending in /card/abc
		// gives abc. split drops trailing empty parts, so a URL ending in /abc/ also gives abc.
		String[] array = visit_url.split("/");
		userName = array[array.length - 1];
		
		WebView wv_card = ((PullToRefreshWebView) findViewById(R.id.activity_showcard_webview)).getRefreshableView();
		// JavaScript is enabled for the card page. The plain WebViewClient keeps navigations
		// inside this WebView instead of handing them to a browser.
		wv_card.getSettings().setJavaScriptEnabled(true);
		wv_card.setWebViewClient(new WebViewClient());
		wv_card.loadUrl(visit_url);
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
			finish();
			break;
		case R.id.menu_submit_submit:
			showAddToGroupDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void showAddToGroupDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_card_add_to_group, null);
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常
		Window win = dialog.getWindow();
		// The layout is set a second time on the window. Every widget below is looked up in this
		// copy, not in the one passed to setView.
		win.setContentView(R.layout.dialog_new_card_add_to_group);
		TextView tv_title  = (TextView) win.findViewById(R.id.dialog_new_card_add_to_group_title);
		ListView lv_group = (ListView) win.findViewById(R.id.dialog_new_card_add_to_group_listview);
		Button btn_cancel = (Button) win.findViewById(R.id.dialog_new_card_add_to_group_cancel);
		Button btn_ok = (Button) win.findViewById(R.id.dialog_new_card_add_to_group_ok);
		tv_title.setText("添加到分组");
		final ArrayList<GroupBean> beanList = new ArrayList<GroupBean>();
		// groupNameList must hold at least one name, because the first entry is checked below. Its
		// order must match groupIdList.
		for (String groupName : groupNameList) {
			beanList.add(new GroupBean(groupName, false));
		}
		beanList.get(0).setCheck(true); // 默认选中第一个分组
		// Reset on every opening, so a reopened dialog starts on the first group rather than the
		// last pick.
		checkPosition = 0;
		final GroupAdapter adapter = new GroupAdapter(this, beanList);
		lv_group.setAdapter(adapter);
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Unchecking the old row before checking the new one keeps exactly one bean
				// checked; for example, moving from 0 to 2 leaves only bean 2 true. Clicking the
				// row that is already checked changes nothing.
				if(checkPosition != position) { //判断所点项不为原单选项
					beanList.get(checkPosition).setCheck(false);
					beanList.get(position).setCheck(true);
					checkPosition = position;
					adapter.notifyDataSetChanged();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				// The same position indexes the id list; for example, checkPosition 2 yields
				// groupIdList.get(2).
				groupId = groupIdList.get(checkPosition);
				doClickDialogOk();
			}
		});
	}
	
	public void doClickDialogOk(){};
}
