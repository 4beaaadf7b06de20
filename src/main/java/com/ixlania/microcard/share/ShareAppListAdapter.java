/*
 * Binds each ShareBean to a list row showing its name, logo and a radio button that reflects its
 * checked flag, reusing recycled row views through a holder stored in the view's tag.
 */
package com.ixlania.microcard.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlania.microcard.R;

import java.util.List;

public class ShareAppListAdapter extends BaseAdapter {
	private List<ShareBean> beanList;
	private Context mContext;
	private LayoutInflater mInflater;
	
	/**
	 * Keeps the given list itself rather than a copy, so rows follow later changes to it once
	 * notifyDataSetChanged is called.
	 */
	public ShareAppListAdapter(Context c, List<ShareBean> list ){
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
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
		// Row ids are simply the positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareBean bean = beanList.get(position);
		ChildViewHolder holder;
		// A new row is inflated and its three child views are looked up once and stored in the
		// tag; a recycled row reuses that holder, so every field is set again below for the
		// current bean.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listview_item_share, parent, false);
			holder = new ChildViewHolder();
			holder.tv_name = (TextView)convertView.findViewById(R.id.listview_item_share_name);
			holder.iv_logo = (ImageView)convertView.findViewById(R.id.listview_item_share_logo);
			holder.rb_check = (RadioButton)convertView.findViewById(R.id.listview_item_share_check);
			convertView.setTag(holder);
		} else{
			holder = (ChildViewHolder)convertView.getTag();
		}
		holder.tv_name.setText(bean.getName());
		holder.rb_check.setChecked(bean.isCheck());
		holder.iv_logo.setImageResource(bean.getResId());
		return convertView;
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	class ChildViewHolder{
		public ImageView iv_logo;
		public TextView tv_name;
		public RadioButton rb_check;
	}
}
