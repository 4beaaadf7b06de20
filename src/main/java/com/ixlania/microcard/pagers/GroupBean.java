package com.ixlania.microcard.pagers;

/**
 * One row of the single-choice group list: the group's name and whether it is the checked one.
 */
public class GroupBean {
	private String name;
	private boolean check;
	
	public GroupBean(String name, boolean check){
		this.name = name;
		this.check = check;
	}
	
	public String getName(){
		return name;
	}
	public boolean isCheck(){
		return check;
	}
	public void setCheck(boolean check){
		this.check = check;
	}
}
