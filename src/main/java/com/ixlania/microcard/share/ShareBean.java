package com.ixlania.microcard.share;

/**
 * One share target row: its logo, its name and whether it is the checked one.
 */
public class ShareBean {
	private int resId;
	private String name;
	private boolean check;
	
	public ShareBean(int resId, String name, boolean check){
		this.resId = resId;
		this.name = name;
		this.check = check;
	}
	
	public int getResId(){
		return resId;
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
