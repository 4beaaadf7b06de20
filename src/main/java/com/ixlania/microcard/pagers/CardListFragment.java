/*
 * A base fragment for a pull-to-refresh, expandable list of cards sorted into groups, with
 * long-press and options-menu dialogs to add, rename, delete and move entries. onActivityCreated
 * wires the views, listeners and adapter in a fixed order. Each user action ends in one of the
 * empty do... hooks, which here do nothing. Before each hook runs, the click listeners and dialogs
 * write shared fields: groupPosition, childPosition, itemView, groupName and dialogGroupId. The
 * hooks read their input from those fields, not from parameters.
 */
package com.ixlania.microcard.pagers;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CardListFragment extends Fragment {
	protected View mView;
	
/**
 * Bus shared with the rest of the process; this class never registers on it itself and leaves that
 * to the registerEventBus hook.
 */
protected EventBus bus = EventBus.getDefault();//bus 事件总线
protected PopupMenu mPopupMenu;//弹出菜单
protected PullToRefreshExpandableListView mPullRefreshListView;//基于ExpandableListView的下拉刷新

protected ExpandableListView mExpandableListView;//可折叠列表

protected String groupName;//组名

protected Button btn_scan_qrcode;//扫描二维码按钮

/**
 * itemView, groupPosition and childPosition hold the last row the user touched; the do... hooks
 * and the dialogs read them later, so every listener must set them before it calls on.
 */
protected View itemView;//长按或者点击时记录该项的View
protected int groupPosition;//记录组位置
protected int childPosition;//记录child位置
/**
 * Group id chosen in the move dialog; doMoveChild reads it after OK is pressed.
 */
protected String dialogGroupId;//被点击单选框的组id

/**
 * groupNameList and groupIdList are parallel by index: the move dialog shows names from the first
 * and takes the id at the same position from the second, so both must have the same length and
 * order.
 */
protected ArrayList<String> groupNameList = new ArrayList<String>();//孩子列表的组名列表
protected ArrayList<String> groupIdList = new ArrayList<String>();//孩子列表的组Id列表

/**
 * Index of the radio item currently checked in the move dialog; reset to 0 each time the dialog
 * opens.
 */
protected int checkPosition = 0;//所点到的单选框位置

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_cardlist,container,false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//初始化列表
		findView();//初始化界面
		// Order matters: initView needs mPullRefreshListView from findView, and setListener needs
		// mExpandableListView, which initView obtains.
		initView();//初始化listview属性
		setListener();//给相应的元素添加监听器
		setAdapter();//设置Adapter
		registerEventBus();
	}

	public void findView(){
		// mView is the layout inflated in onCreateView, so this only works after that call.
		mPullRefreshListView = (PullToRefreshExpandableListView) mView.findViewById(R.id.fragment_cardlist_pull_refresh_expandable_list);

		btn_scan_qrcode = (Button) mView.findViewById(R.id.fragment_cardlist_scan_qrcode);
		
		// Hook runs after the base views are found, so it can look up more views in mView.
		doAddSelf();
	}
	
	public void initView() {
		//最右侧三点图标监听
		setHasOptionsMenu(true);
		// Only pull-down from the top triggers a refresh; pulling up from the bottom does nothing.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START );// 设置是否允许上拉 / 下拉
		// The library wraps a real ExpandableListView; item listeners and styling go on that inner
		// view, not on the wrapper.
		mExpandableListView = mPullRefreshListView.getRefreshableView();
		mExpandableListView.setGroupIndicator(getResources().getDrawable(R.drawable.selector_expandablelist_indicator));
		//去除ListView黑色背景
		mExpandableListView.setCacheColorHint(Color.parseColor("#00000000"));
		mExpandableListView.setSelector(android.R.color.transparent);
	}
	
	public void setListener(){
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				doRefreshList();
			}
		});
		mExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				itemView = view;
				// Returning true consumes the long press, so no normal click fires after it.
				longClickListIteam(view);
				return true;
			}
		});
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				itemView = v;
				// Qualified with the class name because the callback's parameters hide the fields
				// of the same names.
				CardListFragment.this.groupPosition = groupPosition;
				CardListFragment.this.childPosition = childPosition;
				doOnChildClick();
				// True marks the click as handled, so ExpandableListView does not expand or
				// collapse anything on a child click.
				return true;
			}
		});
		btn_scan_qrcode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doScanQRCode();
			}
		});
	}
	
	public void longClickListIteam(View view){
		// Positions come from tags on the row view, read with those two ids as keys; a
		// childPosition of -1 marks a group header row. The casts fail if a row carries no such
		// tags.
		groupPosition = (Integer)view.getTag(R.id.dialog_editgroup_cancel);//进行判断是group点击还是child点击
		childPosition = (Integer)view.getTag(R.id.dialog_editgroup_ok);
		Log.i("NetCardListFragment", "groupPosition:" + groupPosition + ", childPosition:" + childPosition);
		if(childPosition == -1){
			Log.i("NetCardListFragment", "操作group组件");
			showLongClickGroupDialog();
		} else {
			Log.i("NetCardListFragment", "操作child组件");
			showLongClickChildDialog();			
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cardlist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cardlist_more:
			if (mPopupMenu == null) {
				// Created once and then reused. The cast needs the host activity to be a
				// MainActivity, and the menu is anchored to its anchorView.
				mPopupMenu = new PopupMenu(getActivity(), ((MainActivity) getActivity()).anchorView);
				mPopupMenu.inflate(R.menu.popup_menu_cardlist);
				mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						switch (arg0.getItemId()) {
						case R.id.popup_menu_cardlist_search:
							doSearch();
							break;
						case R.id.popup_menu_cardlist_add_micro_card:
							doScanQRCode();
							break;
						case R.id.popup_menu_cardlist_add_group:
							showAddGroupDialog();
							break;
						default:
							break;
						}
						return true;
					}
				});
			}
			//使用反射机制显示弹出菜单图标
			try {
				Field[] fields = mPopupMenu.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(mPopupMenu);
						Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
						Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPopupMenu.show();
			break;

		default:
			break;
		}
		// Returns the superclass result even after showing the popup, so the item is not reported
		// as consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	//开始添加“添加分组”的对话框部分
	public void showAddGroupDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_editgroup, null); 
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		// Replaces the dialog window's own frame with the raw layout, so the buttons must be
		// looked up through win and not through view.
		win.setContentView(R.layout.dialog_editgroup);
		final EditText et_group_name = (EditText) win.findViewById(R.id.dialog_editgroup_edittext);
		final Button btn_cancel = (Button) win.findViewById(R.id.dialog_editgroup_cancel);
		final Button btn_ok = (Button) win.findViewById(R.id.dialog_editgroup_ok);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
				
				// The name is stored in the shared field before doAddGroup runs, because the hook
				// reads it from there. An empty string shows a toast instead of calling the hook.
				groupName = et_group_name.getText().toString();
				if(groupName.length() != 0) {
					doAddGroup();
				} else {
					Toast.makeText(getActivity(), "分组名不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
	//结束添加“添加分组”的对话框部分
	
	//开始长按分组的对话框部分
	public void showLongClickGroupDialog(){		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create(); 
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_longclick_group, null); 
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_longclick_group);
		LinearLayout layout_delete = (LinearLayout) win.findViewById(R.id.dialog_longclick_group_delete);
		LinearLayout layout_rename = (LinearLayout) win.findViewById(R.id.dialog_longclick_group_rename);
		layout_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The second argument, 0, tells showIsDeleteDialog this is a group delete. The
				// default-group check happens only after the user confirms.
				showIsDeleteDialog("该分组名片将转移至默认分组，是否继续？", 0);
			}
		});
		layout_rename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Position 0 is treated as the default group, which cannot be renamed.
				if(CardListFragment.this.groupPosition != 0) {
					showRenameGroupDialog();
				} else {
					Toast.makeText(getActivity(), "默认分组不能重命名", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
	
	public void showLongClickChildDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create(); 
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_longclick_child, null); 
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_longclick_child);
		LinearLayout layout_delete = (LinearLayout) win.findViewById(R.id.dialog_longclick_child_delete);
		LinearLayout layout_move = (LinearLayout) win.findViewById(R.id.dialog_longclick_child_move);
		layout_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				showIsDeleteDialog("您的操作将删除该名片，是否继续？", 1);
			}
		});
		layout_move.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				showMoveToGroupDialog();
			}
		});
		dialog.show();
	}
	
	/**
	 * groupOrChild picks the action on OK: 0 deletes the group at groupPosition, unless it is
	 * position 0, which only shows a toast; 1 deletes the child. Any other value only closes the
	 * dialog.
	 */
	public void showIsDeleteDialog(String title, final int groupOrChild) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create(); 
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_is_delete, null); 
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_is_delete);
		TextView tv_title = (TextView) win.findViewById(R.id.dialog_is_delete_title);
		Button btn_cancel = (Button) win.findViewById(R.id.dialog_is_delete_cancel);
		Button btn_ok = (Button) win.findViewById(R.id.dialog_is_delete_ok);
		tv_title.setText(title);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				switch(groupOrChild) {
				case 0:
					if(CardListFragment.this.groupPosition != 0){
						doDeleteGroup();//前置条件:groupPosition非默认分组
					} else {
						Toast.makeText(getActivity(), "默认分组不能删除", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					doDeleteChild();
					break;
				}
			}
		});
		dialog.show();
	}
	
	public void showRenameGroupDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_editgroup, null);
		dialog.setView(view);
		dialog.show();
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_editgroup);
		TextView tv_title = (TextView) win.findViewById(R.id.dialog_editgroup_title);
		final EditText et_group_name = (EditText) win.findViewById(R.id.dialog_editgroup_edittext);
		Button btn_cancel = (Button) win.findViewById(R.id.dialog_editgroup_cancel);
		Button btn_ok = (Button) win.findViewById(R.id.dialog_editgroup_ok);
		tv_title.setText("修改分组名称");
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			
				// Same rule as the add dialog: an empty name never reaches doRenameGroup.
				groupName = et_group_name.getText().toString();
				if(groupName.length() != 0){
					doRenameGroup();
				} else {
					Toast.makeText(getActivity(), "分组名不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
	
	public void showMoveToGroupDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create(); 
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_card_add_to_group, null); 
		dialog.setView(view);
		dialog.show(); 
		// 注意此处要放在show之后 否则会报异常  
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_new_card_add_to_group);
		TextView tv_title  = (TextView) win.findViewById(R.id.dialog_new_card_add_to_group_title);
		ListView lv_group = (ListView) win.findViewById(R.id.dialog_new_card_add_to_group_listview);
		Button btn_cancel = (Button) win.findViewById(R.id.dialog_new_card_add_to_group_cancel);
		Button btn_ok = (Button) win.findViewById(R.id.dialog_new_card_add_to_group_ok);
		tv_title.setText("移动到分组");
		// Builds one radio row per group name and checks the first one. get(0) needs groupNameList
		// and groupIdList to be non-empty, or the dialog throws before it shows.
		final ArrayList<GroupBean> beanList = new ArrayList<GroupBean>();
		for (String groupName : groupNameList) {
			GroupBean bean = new GroupBean(groupName, false);
			beanList.add(bean);
		}
		beanList.get(0).setCheck(true); // 默认选中第一个分组
		checkPosition = 0;
		dialogGroupId = groupIdList.get(0);
		final GroupAdapter adapter = new GroupAdapter(getActivity(), beanList);
		lv_group.setAdapter(adapter);
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Example: with row 0 checked, tapping row 2 unchecks bean 0, checks bean 2, sets
				// checkPosition to 2 and redraws. Tapping the checked row again skips the redraw.
				if(checkPosition != position) { //判断所点项不为原单选项
					beanList.get(checkPosition).setCheck(false);
					beanList.get(position).setCheck(true);
					checkPosition = position;
					adapter.notifyDataSetChanged();
				}        
				Log.i("showMoveToGroupDialog groupId = ", dialogGroupId);
				// The id is set again on every tap, even on the row already checked, so it always
				// matches the last tapped position.
				dialogGroupId = groupIdList.get(position);
				Log.i("showMoveToGroupDialog groupId get(position) = ", dialogGroupId);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				Log.i("showMoveToGroupDialog no click item groupId = ", dialogGroupId);
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				Log.i("showMoveToGroupDialog no click item groupId = ", dialogGroupId);
				// If the user never taps a row, dialogGroupId is still the first group's id, set
				// when the dialog opened.
				doMoveChild();
			}
		});
		dialog.show();
	}
	//结束长按分组的对话框部分
	
	/**
	 * 添加自己相应的对话框等函数使用
	 */
	public void doAddSelf(){};
	
	/**
	 * 刷新列表
	 */
	public void doRefreshList(){};

	/**
	 * 搜索框
	 */
	public void doSearch(){};
	
	/**
	 * 扫描二维码
	 */
	public void doScanQRCode(){};
	
	//初始化列表数据源
	public void doInitListDataSource(){};
	
	public void setAdapter(){};
	
	public void doAddGroup(){};//开始添加分组
	
	public void doOnChildClick(){};
	
	public void doDeleteGroup(){};
	
	public void doDeleteChild(){};
	
	public void doRenameGroup(){};
	
	public void doMoveChild(){};
	
	public void registerEventBus(){};
}
