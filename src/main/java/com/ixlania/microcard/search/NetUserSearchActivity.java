/*
 * Searches cards on the server and lists the matches as ListChildBean items. setAdapter wraps the
 * shared beanList in NetUserSearchAdapter, then loads the initial list and both group lists from
 * intent extras. Non-empty query text goes to doSearchItem, which cancels a request in flight and
 * posts a new search, while empty text restores the intent's list. Replies whose key no longer
 * matches the search box are dropped, and doListHttpResult parses the rest into beanList. A tap
 * opens NetUserShowCardActivity with the item's visit_url and the group lists.
 */
package com.ixlania.microcard.search;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.SearchView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixlania.microcard.R;
import com.ixlania.microcard.pagers.ListChildBean;
import com.ixlania.microcard.showcard.NetUserShowCardActivity;
import com.ixlania.microcard.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetUserSearchActivity extends SearchActivity {
	/**
	 * Replaced by a new client on every search; only cancelled when isPosting is true, which
	 * onStart sets after the client exists.
	 */
	private AsyncHttpClient client;
	/**
	 * Shared by reference with NetUserSearchAdapter, so it is only changed in place with
	 * clear/addAll; reassigning it would leave the adapter showing the old list.
	 */
	private List<ListChildBean> beanList = new ArrayList<ListChildBean>();
	private NetUserSearchAdapter mAdapter;
	/**
	 * Set in onStart, cleared on success, failure, or when doSearchItem cancels the pending
	 * request.
	 */
	private boolean isPosting = false;
	private ArrayList<String> groupNameList;
	private ArrayList<String> groupIdList;
	
	@Override
	public void setAdapter() {
		super.setAdapter();
		mAdapter = new NetUserSearchAdapter(this, beanList);
		lv_card.setAdapter(mAdapter);
		doReceiveIntentData();
	}

	@Override
	public void doOnItemClick() {
		super.doOnItemClick();
		Intent intent = new Intent(this, NetUserShowCardActivity.class);
		intent.putStringArrayListExtra("groupNameList", groupNameList);
		intent.putStringArrayListExtra("groupIdList", groupIdList);
		// position comes from SearchActivity and indexes beanList, which is the same list the
		// adapter displays.
		intent.putExtra("visit_url", beanList.get(position).getVisitUrl());
		startActivity(intent);
	}

	@Override
	public void doOnQueryTextChange(String newText) {
		super.doOnQueryTextChange(newText);
		if(newText.length() != 0){
			doSearchItem(newText);
		} else {
			doReceiveIntentData();
		}
	}
	
	public void doSearchItem(String name){
		if(NetworkUtil.isConnect(this)){
			if(isPosting){
				// Cancels requests registered with this context (the post passes this), allowing
				// interruption, before the new search starts.
				client.cancelRequests(this, true);
				isPosting = false;
			}
			doListHttpPost(name);
		} else {
			Toast.makeText(this, "当前网络不可用，请检查", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void doReceiveIntentData(){
		// The "searchList" extra must hold a List; if it is missing, addAll receives null and
		// throws.
		List<ListChildBean> list = (List<ListChildBean>)getIntent().getSerializableExtra("searchList");
		beanList.clear();
		beanList.addAll(list);
		mAdapter.notifyDataSetChanged();
		groupNameList = getIntent().getStringArrayListExtra("groupNameList");
		groupIdList = getIntent().getStringArrayListExtra("groupIdList");
	}
	
	public void doListHttpPost(final String key){
		String sid = getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE)
				.getString("session_id", null);
		Log.i("NetUserSearchActivity doListHttpPost", "has session_id = " + (sid != null));
		client = new AsyncHttpClient();
		// Three-second timeout (the value is in milliseconds).
		client.setTimeout(3 * 1000);
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("key", key);
		client.post(this, "https://www.appserver.example/app.entrance.php/User/search", params, new AsyncHttpResponseHandler(){

			@Override
			public void onStart() {
				super.onStart();
				isPosting = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				isPosting = false;
				String result = new String(responseBody);
				Log.i("NetUserSearchActivity doListHttpPost", "result = " + result);
				// 输入已改变时（如已清空），丢弃过时的结果
				if(!key.equals(((SearchView)findViewById(R.id.activity_search_searchview)).getQuery().toString())){
					return;
				}
				doListHttpResult(result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				isPosting = false;
				// The displayed list is left as it was on failure.
				Toast.makeText(NetUserSearchActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void doListHttpResult(String result){
		try {
			// 匹配成功
			if(result.startsWith("[")){
				ArrayList<JSONObject> childObjList = new ArrayList<JSONObject>(); 
				ArrayList<ListChildBean> childBeanList = new ArrayList<ListChildBean>();
				JSONArray childArray = new JSONArray(result);
				for (int j = 0; j < childArray.length(); j++){
					JSONObject childObj = childArray.getJSONObject(j);
					childObjList.add(childObj);
				}
				for(JSONObject child : childObjList){
					String visit_url = "";
					// The photo path is not checked for null and is prefixed with the server
					// origin to form the image URL.
					String photo = child.getString("photo");
					String person_name = "";
					// JSONObject.getString turns a JSON null into the text "null", which is mapped
					// to an empty string here and for enterprise_name.
					if(!child.getString("person_name").equals("null")){
						person_name = child.getString("person_name");
					}
					String enterprise_name = "";
					if(!child.getString("enterprise_name").equals("null")){
						enterprise_name = child.getString("enterprise_name");
					}
					visit_url = child.getString("visit_url");
					ListChildBean childBean = new ListChildBean("", "http://www.appserver.example" + photo, person_name, enterprise_name, visit_url);
					childBeanList.add(childBean);
				}
				// The list is replaced only after every entry parsed, so a malformed entry leaves
				// the previous results shown.
				beanList.clear();
				beanList.addAll(childBeanList);
				mAdapter.notifyDataSetChanged();
			} else {
				JSONObject obj = new JSONObject(result);
				String resultString = obj.getString("result");
				// "searchFail" empties the list; any other result only shows an error toast and
				// keeps the current list.
				if(resultString.equals("searchFail")){
					Toast.makeText(this, "没有匹配结果", Toast.LENGTH_SHORT).show();
					beanList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, "出错", Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
