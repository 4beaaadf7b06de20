package com.ixlania.microcard.pagers;

import java.util.List;

/**
 * One group of the card list with its cards. The child list is null when the group is empty.
 */
public class ListGroupBean {
private String groupName; //组名
private String groupId; //组id
private String count; //名片数
private List<ListChildBean> childListInGroup; //组内名片

public ListGroupBean(String groupName, String groupId, String count, List<ListChildBean> childListInGroup){
	this.groupName = groupName;
	this.groupId = groupId;
	this.count = count;
	this.childListInGroup = childListInGroup;
}

public String getGroupName(){
	return this.groupName;
}
public String getGroupId(){
	return this.groupId;
}
public String getCount(){
	return this.count;
}
public List<ListChildBean> getChildListInGroup(){
	return this.childListInGroup;
}
}
