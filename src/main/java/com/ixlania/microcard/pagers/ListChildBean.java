/*
 * A plain Serializable data holder for one saved card in the list: its collect id, photo, person
 * name, enterprise name and visit URL, all kept as Strings with a getter and setter each.
 */
package com.ixlania.microcard.pagers;

import java.io.Serializable;

public class ListChildBean implements Serializable{
private String collect_id; //收藏id
private String photo; //个人头像~
private String person_name; //个人姓名
private String enterprise_name; //企业名称
private String visit_url; //visit_url

/**
 * Stores each argument as given, with no null or format checks, so any field may be null.
 */
public ListChildBean(String collect_id, String photo,String person_name,String enterprise_name,String visit_url){
	this.collect_id = collect_id; 
	this.photo = photo; 
	this.person_name = person_name; 
	this.enterprise_name = enterprise_name; 
	this.visit_url = visit_url; 
}

public void setCollectId(String collect_id){
	this.collect_id = collect_id; 
}
public String getCollectId(){
	return this.collect_id;
}

public void setPhoto(String photo){
	this.photo = photo; 
}
public String getPhoto(){
	return this.photo;
}

public void setPersonName(String person_name){
	this.person_name = person_name; 
}
public String getPersonName(){
	return this.person_name;
}

public void setEnterpriseName(String enterprise_name){
	this.enterprise_name = enterprise_name; 
}
public String getEnterpriseName(){
	return this.enterprise_name;
}

public void setVisitUrl(String visit_url){
	this.visit_url = visit_url; 
}
public String getVisitUrl(){
	return this.visit_url;
}
}
