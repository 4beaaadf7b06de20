/*
 * Feeds an expandable list of contact card groups from a group cursor, fetching each group's cards
 * from the ChildDbInfo content provider by group_id. CursorTreeAdapter calls newGroupView and
 * bindGroupView for each group row, getChildrenCursor when it needs a group's children, and
 * newChildView and bindChildView for each card row. The getGroupView and getChildView overrides
 * add the group and child positions to each returned view as keyed tags, with -1 as the child
 * position on group rows, so click handlers can tell which row a view belongs to.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;
import com.ixlania.microcard.db.ChildDbInfo;

public class MyCursorTreeAdapter extends CursorTreeAdapter {

    private Context mContext;
    private LayoutInflater mInflater;


    /**
     * The context is kept because getChildrenCursor and bindGroupView query the content resolver
     * through it.
     */
    public MyCursorTreeAdapter(Cursor cursor, Context context) {
        super(cursor, context);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);

    }

    /**
     * 7.set the child selectalbe
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 2. 绑定每个子项布局
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor,
                                 boolean isLastChild) {
        Log.i("bindChildView person_name = ", cursor.getString(cursor.getColumnIndex("person_name")));

        // The tag is the adapter's cursor object itself, not a copy of the row, so the row it
        // points at changes whenever the adapter moves that cursor.
        view.setTag(cursor);

        TextView tv_person_name = (TextView) view.findViewById(R.id.listview_item_card_person_name);
        ImageView iv_photo = (ImageView) view.findViewById(R.id.listview_item_card_photo);
        TextView tv_enterprise_name = (TextView) view.findViewById(R.id.listview_item_card_enterprise_name);

        tv_person_name.setText(cursor.getString(cursor.getColumnIndex("person_name")));
        tv_enterprise_name.setText(cursor.getString(cursor.getColumnIndex("enterprise_name")));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_on_fail_photo)
                .showImageForEmptyUri(R.drawable.ic_on_fail_photo)
                .showImageOnFail(R.drawable.ic_on_fail_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
        // Loading, empty and failed photos all show the same placeholder; the URL is used exactly
        // as stored in the photo column.
        ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex("photo")), iv_photo, options);

    }

    /**
     * 1.set the adapter's group
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor,
                                 boolean isExpanded) {
        view.setTag(cursor);

        TextView tv_groupName = (TextView) view.findViewById(R.id.listview_group_card_name);
        TextView tv_count = (TextView) view.findViewById(R.id.listview_group_card_count);
        tv_groupName.setText(cursor.getString(cursor.getColumnIndex("group_name")));

        // A group's _id matches the group_id column of its cards; for a group with _id 4 the query
        // below passes the argument "4".
        int groupId = cursor.getInt(cursor.getColumnIndex("_id"));

        // This separate query only counts the cards and is closed at once; it runs on every bind,
        // collapsed groups included.
        Cursor childCursor = mContext.getContentResolver().query(ChildDbInfo.ChildItems.CONTENT_URI, null, "group_id=?", new String[]{groupId + ""}, null);

        tv_count.setText(childCursor.getCount() + "");
        childCursor.close();

    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {


        // The cursor returned here is handed to CursorTreeAdapter, which manages it from then on,
        // so it is not closed in this method.
        int groupId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));

        // 得到当前分组的所有内容
        Cursor childCursor = mContext.getContentResolver().query(
                ChildDbInfo.ChildItems.CONTENT_URI, null,
                "group_id=?",
                new String[]{"" + groupId}, null);

        Log.i("MyCursorTreeAdapter", "getChildrenCursor + groupId = " + groupId);

        return childCursor;
    }

    /**
     * 3.创建子项布局
     */
    @Override
    protected View newChildView(Context context, Cursor cursor,
                                boolean isLastChild, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.listview_item_card, parent,
                false);
        return view;
    }

    /**
     * 4.创建分组布局
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor,
                                boolean isExpanded, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.listview_group_card, parent,
                false);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Log.i("MyCursorTreeAdapter", "groupPosition = " + groupPosition + ", childPosition = " + childPosition);
        View view = super.getChildView(groupPosition, childPosition,
                isLastChild, convertView, parent);

        // The two ids serve only as tag keys, so these tags sit beside the cursor tag set in
        // bindChildView without replacing it.
        view.setTag(R.id.dialog_editgroup_cancel, groupPosition);
        view.setTag(R.id.dialog_editgroup_ok, childPosition);

        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Log.i("MyCursorTreeAdapter", "groupPosition = " + groupPosition);
        View view = super.getGroupView(groupPosition, isExpanded, convertView,
                parent);

        view.setTag(R.id.dialog_editgroup_cancel, groupPosition);
        // Group rows carry -1 as the child position, which is how a listener tells a group row
        // from a card row.
        view.setTag(R.id.dialog_editgroup_ok, -1);//如果没有childPosition就直接 给-1;
        return view;

    }
}
