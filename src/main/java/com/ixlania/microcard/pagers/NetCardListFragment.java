/*
 * Shows the signed-in user's own card as a header above an expandable list of saved cards grouped
 * on the server, and sends each group and card edit to the server over HTTP. doListHttpPost
 * fetches the list with the stored session id, caches the raw JSON in prefs_list_json, and
 * doListHttpResult parses it into groupData, groupNameList, groupIdList and searchList. Every edit
 * posts the selection state from CardListFragment (groupPosition, childPosition, groupName,
 * dialogGroupId) and, on an "ok" reply, rebuilds the whole list from the network through
 * doInitListDataSource. Bus events either reload the list from the cache or the network, or update
 * the header directly.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;
import com.ixlania.microcard.profile.ProfileActivity;
import com.ixlania.microcard.scanqrcode.ScanQRCodeActivity;
import com.ixlania.microcard.search.NetUserSearchActivity;
import com.ixlania.microcard.service.NetService;
import com.ixlania.microcard.showcard.ClickChildShowCardActivity;
import com.ixlania.microcard.showcard.NetUserShowCardActivity;
import com.ixlania.microcard.util.NetworkUtil;
import com.ixlania.microcard.util.ProgressBarUtil;
import com.ixlania.microcard.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetCardListFragment extends CardListFragment {
	
	/**
	 * Created in setAdapter; doClearAllData and doListHttpResult call notifyDataSetChanged on it,
	 * so setAdapter must run before either of them.
	 */
	protected MyExpandableListAdapter mAdapter;
	
	private RelativeLayout layout_self;
	private ImageView iv_photo;
	private TextView tv_person_name;
	private TextView tv_enterprise_name;
	private String photo;
	/**
	 * Built once in doAddSelf and reused by the NetValidEvent handler, so doAddSelf must run
	 * before that event is handled.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Only changed in place with clear and addAll, never reassigned, so it stays the same list
	 * object that setAdapter handed to the adapter.
	 */
	protected List<ListGroupBean> groupData = new ArrayList<ListGroupBean>();
	
	/**
	 * Collects groups while a parse runs and is copied into groupData only at its end, so a parse
	 * that throws never reaches that copy.
	 */
	private List<ListGroupBean> netGroupData = new ArrayList<ListGroupBean>();
	/**
	 * Holds every child from every group, flattened, for the search screen.
	 */
	private List<ListChildBean> searchList = new ArrayList<ListChildBean>();

	@Override
	public void doAddSelf() {
		super.doAddSelf();
		layout_self = (RelativeLayout) mView.findViewById(R.id.fragment_cardlist_self);
		iv_photo = (ImageView) mView.findViewById(R.id.fragment_cardlist_photo);
		tv_person_name = (TextView) mView.findViewById(R.id.fragment_cardlist_person_name);
		tv_enterprise_name = (TextView) mView.findViewById(R.id.fragment_cardlist_enterprise_name);
		
		photo = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("photo", null);
		String person_name = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("person_name", null);
		String enterprise_name = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("enterprise_name", null);
		// Final so the click listener can capture it; the value is fixed when doAddSelf runs and
		// later prefs changes do not reach the listener.
		final String visit_url = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("visit_url", null);
		
		tv_person_name.setText(person_name);
		tv_enterprise_name.setText(enterprise_name);

		// One drawable serves for loading, an empty URI and a failed load, and images are cached
		// in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_on_fail_photo)
				.showImageForEmptyUri(R.drawable.ic_on_fail_photo)
				.showImageOnFail(R.drawable.ic_on_fail_photo).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
		
		ImageLoader.getInstance().displayImage(photo, iv_photo, options);
		
		layout_self.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ClickChildShowCardActivity.class);
				intent.putExtra("visit_url", visit_url);
				getActivity().startActivity(intent);
			}
		});
	}
	
	@Override
	public void setAdapter() {
		// groupData is emptied before the adapter is made, and the cached JSON then fills it, so
		// the list shows the last saved data without a network call.
		super.setAdapter();
		
		groupData.clear();
		
		mAdapter = new MyExpandableListAdapter(getActivity(), groupData);
		mExpandableListView.setAdapter(mAdapter);
		
		doReadListJson();
	}

	/**
	 * Does nothing when no JSON is cached. Otherwise it clears first, because doListHttpResult
	 * appends to the name, id, search and group lists; without the clear, a second read would list
	 * every group twice.
	 */
	public void doReadListJson() {
        String json = getActivity().getSharedPreferences("prefs_list_json", Context.MODE_PRIVATE).getString("list_json", null);
        Log.i("NetCardListFragment doReadListJson-------->", "json = " + json);
        if (json != null) {
        	doClearAllData();
        	Log.i("NetCardListFragment//////////", "NetCardListFragment doReadListJson");
            doListHttpResult(json);
        }
	}
	
	@Override
	public void doInitListDataSource() {
		super.doInitListDataSource();
		
		Log.i("NetCardListFragment", "NetCardListFragment doInitListDataSource");
		
		doClearAllData();
		
		doListHttpPost();
	}
	
	/**
	 * Resets the selection to the first group and first child and sets dialogGroupId to null, so
	 * an edit started during a reload acts on position 0.
	 */
	public void doClearAllData() {
		groupData.clear();
		mAdapter.notifyDataSetChanged();
		
		groupName = null;
		groupPosition = 0;
	    childPosition = 0;
		dialogGroupId = null;
		groupNameList.clear();
		groupIdList.clear();
		netGroupData.clear();
		searchList.clear();
	}
	
	@Override
	public void doAddGroup() {
		super.doAddGroup();
		
		doAddGroupHttpPost();
	}
	
	@Override
	public void doOnChildClick() {
		super.doOnChildClick();
		
		Intent intent = new Intent(getActivity(), ClickChildShowCardActivity.class);
		intent.putExtra("visit_url", groupData.get(groupPosition).getChildListInGroup().get(childPosition).getVisitUrl());
		getActivity().startActivity(intent);
	}
	
	@Override
	public void doDeleteGroup() {
		super.doDeleteGroup();
		
		doDeleteGroupHttpPost();
	}
	
	@Override
	public void doDeleteChild() {
		super.doDeleteChild();
		
		doDeleteChildHttpPost();
	}
	
	@Override
	public void doRenameGroup() {
		super.doRenameGroup();
		
		doRenameGroupHttpPost();
	}
	
	@Override
	public void doMoveChild() {
		super.doMoveChild();
		
		doMoveChildHttpPost();
	}
	
	/**
	 * Moves the selected card into the group whose id is in dialogGroupId, which defaults to the
	 * first group after each parse.
	 */
	public void doMoveChildHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		Log.i("NetCardListFragment dialogGroupId = ", dialogGroupId);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Up to 3 retries per request; the same settings are used for every request in this class.
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("groupId", dialogGroupId);
		params.put("collectId", groupData.get(groupPosition).getChildListInGroup().get(childPosition).getCollectId());
		
		// The progress bar opens in onStart and is closed on both success and failure; any 2xx
		// reply reaches onSuccess, even one whose body reports an error.
		client.post("https://www.microcard.example/app.entrance.php/User/moveKeepUser", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				
				Log.i("NetCardListFragment move result = ", new String(responseBody));
				// A body that is not a JSON object, or has no "result" key, falls into the catch
				// and shows the same error toast as a non-ok result.
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String result = jsonObject.getString("result");
					if (result.equals("ok")) {
						// On success the whole list is cleared and fetched again rather than the
						// card being moved locally, which also resets the selection.
						doInitListDataSource();
						Toast.makeText(getActivity(), "移动成功", Toast.LENGTH_SHORT).show();
					}else{
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
		
	}
	
	public void doDeleteChildHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		// The key is collect_id here, while the move request sends collectId.
		params.put("collect_id", groupData.get(groupPosition).getChildListInGroup().get(childPosition).getCollectId());
		
		client.post("https://www.microcard.example/app.entrance.php/User/delKeepUser", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				
				Log.i("NetCardListFragment result ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String result = jsonObject.getString("result");
					if (result.equals("ok")) {
						doInitListDataSource();
						ToastUtil.deleteSuccess(getActivity());
					}else{
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
		
	}
	
	public void doDeleteGroupHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		// Deletes the group at groupPosition by its server id; what happens to its cards is up to
		// the server, and the list is refetched afterwards.
		params.put("groupId", groupData.get(groupPosition).getGroupId());
		
		Log.i("NetCardListFragment", groupData.get(groupPosition).getGroupId());
		
		client.post("https://www.microcard.example/app.entrance.php/User/delGroup", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				
				Log.i("NetCardListFragment delete group result ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String result = jsonObject.getString("result");
					if (result.equals("ok")) {
						doInitListDataSource();
						ToastUtil.deleteSuccess(getActivity());
					}else{
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
		
	}

	/**
	 * Sends the new name, taken from groupName, together with the id of the group at
	 * groupPosition.
	 */
	public void doRenameGroupHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("groupId", groupData.get(groupPosition).getGroupId());
		params.put("groupName", groupName);
		
		client.post("https://www.microcard.example/app.entrance.php/User/changeGroupName", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				
				Log.i("NetCardListFragment result ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String result = jsonObject.getString("result");
					if (result.equals("ok")) {
						doInitListDataSource();
						ToastUtil.changeSuccess(getActivity());
					}else{
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
		
	}

	@Override
	public void doScanQRCode() {
		super.doScanQRCode();
		
		Intent intent = new Intent(getActivity(), ScanQRCodeActivity.class);
		intent.putExtra("cardListType", "net");
		intent.putStringArrayListExtra("groupNameList", groupNameList);
		intent.putStringArrayListExtra("groupIdList", groupIdList);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}
	
	@Override
	public void doRefreshList() {
		super.doRefreshList();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshComplete();
			}
		}, 1000);
		
		if (NetworkUtil.isConnect(getActivity())) {
			doInitListDataSource();
		}else{
			Toast.makeText(getActivity(), "无法连接网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Unlike the edit requests it shows no progress bar. A successful array body is written to the
	 * cache before parsing, so a later doReadListJson call (for example on NotifyUpdateListEvent)
	 * parses the same data.
	 */
	public void doListHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		
		client.post("https://www.microcard.example/app.entrance.php/User/getKeep", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decoded with the platform default charset.
				String result = new String(responseBody);
				Log.i("NetCardListFragment doListHttpPost", "result = " + result);
				// 页面已关闭时不再处理
				if (getActivity() == null) {
					return;
				}
				// A JSON array is the list; a JSON object is an error reply
				if (!result.startsWith("{")) {
					// commit writes synchronously, so the cache is updated before the list is
					// rebuilt.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs_list_json", Context.MODE_PRIVATE).edit();
					editor.putString("list_json", result);
					editor.commit();
					doClearAllData();
					doListHttpResult(result);
				} else {
					ToastUtil.netError(getActivity());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// Skips the toast when the fragment is no longer attached to an activity.
				if (getActivity() != null) {
					ToastUtil.netError(getActivity());
				}
			}
		});
	}	
	
	/**
	 * Expects an array of group objects, each with groupName, groupId, count and user. For
	 * example,
	 * [{"groupName":"A","groupId":"3","count":"1","user":[{"photo":"/p.jpg","person_name":null,"enterprise_name":"E","visit_url":"u","collect_id":"9"}]}]
	 * gives one group "A" holding one child whose person name is "".
	 */
	public void doListHttpResult(String result) {
		Log.i("NetCardListFragment result = ", result);
		ArrayList<JSONObject> groupObjList = new ArrayList<JSONObject>();
		try {
			JSONArray groupArray = new JSONArray(result);
			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject obj = groupArray.getJSONObject(i);
				groupObjList.add(obj);
			}
			for (JSONObject obj : groupObjList) {
				String groupName = obj.getString("groupName");
				String groupId = obj.getString("groupId");
				String count = obj.getString("count");
				Log.i("NetCardListFragment groupId = ", groupId);
				Log.i("NetCardListFragment count = ", count);
				groupNameList.add(groupName);
				groupIdList.add(groupId);
				// getString returns a nested array as its JSON text, which is then parsed again
				// below.
				String user = obj.getString("user");
				ArrayList<ListChildBean> childBeanList = null;
				Log.i("NetCardListFragment user length = ", user.length()+"");
				// An empty user string, or the text "null" (what getString returns for a JSON
				// null), leaves childBeanList null for this group and adds nothing to searchList.
				if (!(user.length() == 0) && !(user.equals("null"))) {
					ArrayList<JSONObject> childObjList = new ArrayList<JSONObject>();
					childBeanList = new ArrayList<ListChildBean>();
					JSONArray childArray = new JSONArray(user);
					for (int i = 0; i < childArray.length(); i++) {
						JSONObject childObj = childArray.getJSONObject(i);
						childObjList.add(childObj);
					}
					for (JSONObject child : childObjList) {
						String photo = child.getString("photo");
						String person_name = "";
						// A JSON null name arrives as the text "null" and is shown as an empty
						// string instead.
						if ( child.getString("person_name").equals("null")) {
							person_name = "";
						}else{
							person_name = child.getString("person_name");
						}
						String enterprise_name = "";
						if ( child.getString("enterprise_name").equals("null")) {
							enterprise_name = "";
						}else{
							enterprise_name = child.getString("enterprise_name");
						}
						String visit_url = child.getString("visit_url");
						String collect_id = child.getString("collect_id");
						// The photo path is prefixed with the site root to form a full image URL.
						ListChildBean childBean = new ListChildBean(collect_id, "http://www.microcard.example" + photo, person_name, enterprise_name, visit_url);
						childBeanList.add(childBean);
					}
					searchList.addAll(childBeanList);//搜索列表
				}
				// count is kept as the server sent it; it is not worked out from the number of
				// children.
				ListGroupBean groupBean = new ListGroupBean(groupName, groupId, count, childBeanList);
				netGroupData.add(groupBean);
			}
			groupData.clear();
			groupData.addAll(netGroupData);
			mAdapter.notifyDataSetChanged();
			// The first group's id becomes the default target for a move until another one is
			// chosen.
			if (!groupIdList.isEmpty()) {
				dialogGroupId = groupIdList.get(0);
			}
			Log.i("NetCardListFragment groupId = ", "" + dialogGroupId);
			Log.i("NetCardListFragment", "mAdapter notifyDataSetChanged");
			
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.netError(getActivity());
			Log.i("NetCardListFragment", "JSON数据不符合格式");
		}
	}
	
	public void doAddGroupHttpPost() {
		String sid = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("session_id", null);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 2);
		
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("groupName", groupName);
		Log.i("NetCardListFragment groupName = ", groupName);

		client.post("https://www.microcard.example/app.entrance.php/User/addGroup", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				ProgressBarUtil.showProgressBar(getActivity());
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				ProgressBarUtil.dismissProgressBar();
				
				Log.i("NetCardListFragment result = ", new String(responseBody));
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String result = jsonObject.getString("result");
					Log.i("NetCardListFragment result = ", result);
					if (result.equals("ok")) {
						doInitListDataSource();
						ToastUtil.addSuccess(getActivity());
					}else{
						ToastUtil.netError(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.netError(getActivity());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressBarUtil.dismissProgressBar();
				ToastUtil.netError(getActivity());
			}
		});
		
	}
	
	@Override
	public void registerEventBus() {
		super.registerEventBus();
		
		bus.register(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		bus.unregister(this);
	}
	
	/**
	 * A card added from another screen makes this list refetch from the network.
	 */
	public void onEvent(NetUserShowCardActivity.AddCardSuccessEvent event) {
		Log.i("NetCardListFragment", "NetCardListFragment receive AddCardSuccessEvent");
		doInitListDataSource();
	}
	
	@Override
	public void doSearch() {
		super.doSearch();
		
		Intent intent = new Intent(getActivity(), NetUserSearchActivity.class);
		intent.putExtra("searchList", (Serializable)searchList);
		intent.putStringArrayListExtra("groupNameList", groupNameList);
		intent.putStringArrayListExtra("groupIdList", groupIdList);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Rebuilds from the cached JSON only, without a network call.
	 */
	public void onEvent(NetService.NotifyUpdateListEvent event) {
		doReadListJson();
	}
	
	/**
	 * Sets the bitmap directly without changing photo, so a later NetValidEvent reloads the image
	 * from the URL in prefs.
	 */
	public void onEvent(SettingFragment.ChangePhotoEvent event) {
		Log.i("ChangePhotoEvent", "NetCardListFragment receive ChangePhotoEvent");
		iv_photo.setImageBitmap(event.getBitmap());
	}
	
	public void onEvent(ProfileActivity.ChangePersonNameEvent event) {
		Log.i("ChangePersonNameEvent", "NetCardListFragment receive ChangePersonNameEvent");
		tv_person_name.setText(event.getPersonName());
	}
	
	/**
	 * Once the network is back, reads the photo URL from prefs again and reloads it into the
	 * header with the shared options.
	 */
	public void onEvent(NetService.NetValidEvent event) {
		Log.i("HomeFragment", "网络可用");
		photo = getActivity().getSharedPreferences("prefs_user_info", Context.MODE_PRIVATE).getString("photo", null);
		ImageLoader.getInstance().displayImage(photo, iv_photo, options);
	}

}
