/*
 * Holds one card's person name, photo URL, enterprise name and page URL. LocalUserShowCardActivity
 * fills it from the getUserInfo reply and reads it back field by field to build a content provider
 * row.
 */
package com.ixlania.microcard.showcard;

public class LocalUserChildBean {
	private String person_name;
	private String photo;
	private String enterprise_name;
	/**
	 * The page address that is later stored under the "visit_url" column.
	 */
	private String visit_url;
	public LocalUserChildBean(String person_name, String photo,
			String enterprise_name, String visit_url) {
		this.person_name = person_name;
		this.photo = photo;
		this.enterprise_name = enterprise_name;
		this.visit_url = visit_url;
	}
	public String getPerson_name() {
		return person_name;
	}
	public void setPerson_name(String person_name) {
		this.person_name = person_name;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getEnterprise_name() {
		return enterprise_name;
	}
	public void setEnterprise_name(String enterprise_name) {
		this.enterprise_name = enterprise_name;
	}
	public String getVisit_url() {
		return visit_url;
	}
	public void setVisit_url(String visit_url) {
		this.visit_url = visit_url;
	}
}
