/*
 * Serializable bean tying a user id and company id to mpIdList, which is a single String rather
 * than a List, so any splitting into separate ids happens outside this class.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;

public class UserCart implements Serializable{

	private Long userId;
	
	private String mpIdList;
	
	private Long companyId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getMpIdList() {
		return mpIdList;
	}

	public void setMpIdList(String mpIdList) {
		this.mpIdList = mpIdList;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
}
