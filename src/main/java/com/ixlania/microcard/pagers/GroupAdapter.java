/*
 * Shows a list of GroupBean rows in a ListView, each as a name beside a radio button whose state
 * mirrors the bean's check flag. Row views are recycled through a ViewHolder stored in the view
 * tag. Each getView reads the bean again, so in-place changes appear after notifyDataSetChanged.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlania.microcard.R;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
	private List<GroupBean> beanList;
	private LayoutInflater mInflater;
	
	public GroupAdapter(Context c, List<GroupBean> list){
		mInflater = LayoutInflater.from(c);
		// The caller's list is kept by reference, so beans the caller changes in place are seen on
		// the next redraw.
		beanList = list;
	}
	
	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return beanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupBean bean = beanList.get(position);
		ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listview_item_group, parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView)convertView.findViewById(R.id.listview_item_group_name);
			holder.rb_check = (RadioButton)convertView.findViewById(R.id.listview_item_group_check);
			// The holder travels in the view tag, so a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.tv_name.setText(bean.getName());
		// setChecked runs on every bind, so a recycled view never keeps the previous row's radio
		// state.
		holder.rb_check.setChecked(bean.isCheck());
		return convertView;
	}
	
	class ViewHolder{
		public TextView tv_name;
		public RadioButton rb_check;
	}
}
