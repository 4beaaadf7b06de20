/*
 * Binds rows of a card cursor to listview_item_card views showing person name, enterprise name and
 * a photo. newView only inflates the row layout, and bindView fills it from the "person_name",
 * "enterprise_name" and "photo" columns. bindView also tags the view with the cursor, so
 * LocalUserSearchActivity's click handler can read "visit_url" from the row.
 */
package com.ixlania.microcard.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;

public class LocalUserSearchAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	
	/**
	 * autoRequery goes straight to CursorAdapter; LocalUserSearchActivity passes false and
	 * supplies new cursors itself via changeCursor.
	 */
	public LocalUserSearchAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag references the adapter's Cursor object itself, not a copy of this row's values.
		view.setTag(cursor);
		TextView tv_person_name = (TextView)view.findViewById(R.id.listview_item_card_person_name);
		ImageView iv_photo = (ImageView)view.findViewById(R.id.listview_item_card_photo);
		TextView tv_enterprise_name = (TextView)view.findViewById(R.id.listview_item_card_enterprise_name);
		
		tv_person_name.setText(cursor.getString(cursor.getColumnIndex("person_name")));
		tv_enterprise_name.setText(cursor.getString(cursor.getColumnIndex("enterprise_name")));
		// The same placeholder drawable is shown while loading, for an empty URI and on failure;
		// images are cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_on_fail_photo)
		.showImageForEmptyUri(R.drawable.ic_on_fail_photo)
		.showImageOnFail(R.drawable.ic_on_fail_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
		
		// The "photo" column is passed as-is as the image URI.
		ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex("photo")), iv_photo, options);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the ListView adds the row itself.
		View view = mInflater.inflate(R.layout.listview_item_card, parent, false);
		return view;
	}
}
