/*
 * Adapts a caller-owned ListChildBean list to listview_item_card rows showing name, enterprise and
 * photo. getView keeps a ChildViewHolder in each row's tag, so recycled rows skip the findViewById
 * lookups. The list is held by reference, so the owner changes it in place and then calls
 * notifyDataSetChanged.
 */
package com.ixlania.microcard.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;
import com.ixlania.microcard.pagers.ListChildBean;

import java.util.List;

public class NetUserSearchAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list itself, not a copy; changes by the owner show up after
	 * notifyDataSetChanged.
	 */
	private List<ListChildBean> beanList;
	
	public NetUserSearchAdapter(Context context, List<ListChildBean> beanList){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.beanList = beanList;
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
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListChildBean bean = beanList.get(position);
		ChildViewHolder holder;
		// A null convertView means a fresh row that needs inflating and a new holder; otherwise
		// the recycled row's holder is reused.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listview_item_card, parent, false);
			holder = new ChildViewHolder();
			holder.tv_person_name = (TextView)convertView.findViewById(R.id.listview_item_card_person_name);
			holder.iv_photo = (ImageView)convertView.findViewById(R.id.listview_item_card_photo);
			holder.tv_enterprise_name = (TextView)convertView.findViewById(R.id.listview_item_card_enterprise_name);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder)convertView.getTag();
		}
		holder.tv_person_name.setText(bean.getPersonName());
		holder.tv_enterprise_name.setText(bean.getEnterpriseName());
		// Same placeholder drawable for loading, empty URI and failure; images are cached in
		// memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_on_fail_photo)
		.showImageForEmptyUri(R.drawable.ic_on_fail_photo)
		.showImageOnFail(R.drawable.ic_on_fail_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
		
		// getPhoto returns the full URL that NetUserSearchActivity built by prefixing the server
		// origin.
		ImageLoader.getInstance().displayImage(bean.getPhoto(), holder.iv_photo, options);
		return convertView;
	}
	
	/**
	 * Caches the three child views of one row so getView looks them up only once per inflated row.
	 */
	class ChildViewHolder{
		public TextView tv_person_name;
		public ImageView iv_photo;
		public TextView tv_enterprise_name;
	}

}
