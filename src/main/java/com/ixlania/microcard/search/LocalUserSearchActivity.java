/*
 * Searches locally stored cards through the ChildDbInfo content provider and opens the tapped one.
 * setAdapter, doOnItemClick and doOnQueryTextChange override hooks of SearchActivity, which also
 * provides lv_card and itemView. The first lists all rows, and each query change re-queries by
 * person_name substring and swaps the new cursor into the adapter. onDestroy detaches the final
 * cursor.
 */
package com.ixlania.microcard.search;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.ixlania.microcard.db.ChildDbInfo;
import com.ixlania.microcard.showcard.ClickChildShowCardActivity;

public class LocalUserSearchActivity extends SearchActivity{
	
	private Cursor cursor;
	private LocalUserSearchAdapter mAdapter;
	
	@Override
	public void setAdapter() {
		super.setAdapter();
		cursor = getContentResolver()
				.query(ChildDbInfo.ChildItems.CONTENT_URI, null, null, null, null);
		mAdapter = new LocalUserSearchAdapter(this, cursor, false);
		lv_card.setAdapter(mAdapter);
	}

	@Override
	public void doOnItemClick() {
		super.doOnItemClick();
		Intent intent = new Intent(this, ClickChildShowCardActivity.class);
		// The row's tag is the Cursor object set in LocalUserSearchAdapter.bindView, read here for
		// its "visit_url" column.
		Cursor cursor = (Cursor)itemView.getTag();
		intent.putExtra("visit_url", 
				cursor.getString(cursor.getColumnIndex("visit_url")));
		startActivity(intent);
	}

	@Override
	public void doOnQueryTextChange(String newText) {
		super.doOnQueryTextChange(newText);
		Log.i("doOnQueryTextChange newText = ", newText);
		cursor = getContentResolver()
				.query(ChildDbInfo.ChildItems.CONTENT_URI, null, "person_name like ?", new String[]{"%"+newText+"%"}, null);
		Log.i("doOnQueryTextChange cursor = ", cursor + ", cursor count = " + cursor.getCount());
		// CursorAdapter.changeCursor closes the previous cursor, so replaced query results are
		// released here.
		mAdapter.changeCursor(cursor);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Swapping in null closes the last query's cursor.
		mAdapter.changeCursor(null);
	}

}
