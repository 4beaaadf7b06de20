/*
 * Backs an expandable list of card groups with an in-memory list of ListGroupBean, each holding an
 * optional list of ListChildBean cards. Counts and items are read straight from that list by
 * position, and a group whose child list is null reports no children. Group and card rows are
 * inflated once and reused through view holders kept in the plain tag. The group and child
 * positions are rewritten into keyed tags on every call, with -1 as the child position on group
 * rows.
 */
package com.ixlania.microcard.pagers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlania.microcard.R;

import java.util.List;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;
    private List<ListGroupBean> groupData;
    private Context mContext;

    public MyExpandableListAdapter(Context context, List<ListGroupBean> groupData) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so changes the caller makes to it show up once the
        // adapter is told the data changed.
        this.groupData = groupData;
    }

    @Override
    public ListChildBean getChild(int groupPosition, int childPosition) {
        List<ListChildBean> childListInGroup = groupData.get(groupPosition).getChildListInGroup();
        // A null child list means the group has no cards; getChildrenCount returns 0 for the same
        // case.
        if (childListInGroup == null) {
            return null;
        }else {
            return childListInGroup.get(childPosition);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they shift when items are added or removed; hasStableIds
        // returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // The child list is used without a null check; ExpandableListView asks for children only
        // up to the count from getChildrenCount, which is 0 for a null list.
        ListChildBean listChildBean = groupData.get(groupPosition).getChildListInGroup().get(childPosition);
        // A new row is inflated and its widgets looked up only when no view can be reused; a
        // recycled row already carries its holder in its plain tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_item_card, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.tv_person_name = (TextView) convertView.findViewById(R.id.listview_item_card_person_name);
            childViewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.listview_item_card_photo);
            childViewHolder.tv_enterprise_name = (TextView) convertView.findViewById(R.id.listview_item_card_enterprise_name);
            convertView.setTag(childViewHolder);
        }else{
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // 记录分组和子项位置
        convertView.setTag(R.id.dialog_editgroup_cancel, groupPosition);
        // Both positions are rewritten even on a reused view, so a recycled row never keeps the
        // positions of the row it showed before.
        convertView.setTag(R.id.dialog_editgroup_ok, childPosition);

        childViewHolder.tv_person_name.setText(listChildBean.getPersonName());
        childViewHolder.tv_enterprise_name.setText(listChildBean.getEnterpriseName());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_on_fail_photo)
                .showImageForEmptyUri(R.drawable.ic_on_fail_photo)
                .showImageOnFail(R.drawable.ic_on_fail_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();

        // The photo URL comes from the bean unchanged; the placeholder covers loading, empty and
        // failed loads.
        ImageLoader.getInstance().displayImage(listChildBean.getPhoto(), childViewHolder.iv_photo, options);

        return convertView;
    }

    @Override
    public int getChildrenCount(int position) {
        // 这个参数表示应该获取第几项的子项
        Log.i("MyExpandableListAdapter", position + "");

        // 先得到这个项, 然后  先判断是否为空, 再取它的长度
        List<ListChildBean> childListInGroup = groupData.get(position).getChildListInGroup();
        Log.i("MyExpandableListAdapter", childListInGroup + "");
        if (childListInGroup == null) {
            return 0;
        }else {
            // For example, a group holding three cards returns 3, and the list view then asks
            // getChildView for child positions 0 to 2.
            return childListInGroup.size();
        }
    }

    @Override
    public ListGroupBean getGroup(int position) {
        return groupData.get(position);
    }

    @Override
    public int getGroupCount() {
        // 这里得到的结果表示应该显示多少个一级Item
        return groupData.size();
    }

    @Override
    public long getGroupId(int position) {
        // Group ID
        return position;
    }

    @Override
    public View getGroupView(int position, boolean isExpand, View convertView,
                             ViewGroup parent) {
        // 注意可以传递一个position参数，用来控制这个Item显示的内容是第几组Item的内容
        GroupViewHolder groupViewHolder;
        ListGroupBean listGroupBean = groupData.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_group_card, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.tv_groupName = (TextView)convertView.findViewById(R.id.listview_group_card_name);
            groupViewHolder.tv_count = (TextView)convertView.findViewById(R.id.listview_group_card_count);
            convertView.setTag(groupViewHolder);
        }else{
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // 记录分组位置
        convertView.setTag(R.id.dialog_editgroup_cancel, position);
        convertView.setTag(R.id.dialog_editgroup_ok, -1);//如果没有childPosition就直接 给-1

        groupViewHolder.tv_groupName.setText(listGroupBean.getGroupName());
        groupViewHolder.tv_count.setText(listGroupBean.getCount());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Keeps the looked-up group widgets in the row's plain tag so a reused row skips findViewById.
     */
    class GroupViewHolder{

        TextView tv_groupName;
        TextView tv_count;

    }

    /**
     * Same reuse for card rows; the keyed position tags are stored apart from this holder and do
     * not replace it.
     */
    class ChildViewHolder{
        public TextView tv_person_name;
        public ImageView iv_photo;
        public TextView tv_enterprise_name;
    }

}
