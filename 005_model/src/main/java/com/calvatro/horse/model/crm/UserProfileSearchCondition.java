/*
 * Node of a nested user profile search: a leaf holds one UserProfileFieldCompare, while a branch
 * holds child conditions joined by a SearchRelation. The constructors fill one role or the other,
 * but the setters allow both to be set on the same node.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfileSearchCondition implements Serializable{

	private static final long serialVersionUID = -7998189948687565571L;

	private UserProfileFieldCompare userProfileFieldCompare;
	
	private List<UserProfileSearchCondition> childUserProfileSearchConditions;
	
	private SearchRelation searchRelation;
	
	/**
	 * Boxed flag defaulting to false; setIsPreprocess can still store null.
	 */
	private Boolean isPreprocess = false;
	
	public UserProfileSearchCondition() {
		super();
	}

	public UserProfileSearchCondition(UserProfileFieldCompare userProfileFieldCompare) {
		super();
		this.userProfileFieldCompare = userProfileFieldCompare;
	}

	public UserProfileSearchCondition(List<UserProfileSearchCondition> childUserProfileSearchConditions,
			SearchRelation searchRelation) {
		super();
		// Keeps the caller's list by reference, so later changes to that list show up in this
		// node.
		this.childUserProfileSearchConditions = childUserProfileSearchConditions;
		this.searchRelation = searchRelation;
	}

	public UserProfileFieldCompare getUserProfileFieldCompare() {
		return userProfileFieldCompare;
	}

	public void setUserProfileFieldCompare(UserProfileFieldCompare userProfileFieldCompare) {
		this.userProfileFieldCompare = userProfileFieldCompare;
	}

	public List<UserProfileSearchCondition> getChildUserProfileSearchConditions() {
		// Creates and stores an empty list on first access, so this getter never returns null and
		// callers can add children through it; this also gives leaf nodes a list.
		if(null == childUserProfileSearchConditions){
			childUserProfileSearchConditions = new ArrayList<UserProfileSearchCondition>();
		}
		return childUserProfileSearchConditions;
	}

	public void setChildUserProfileSearchConditions(List<UserProfileSearchCondition> childUserProfileSearchConditions) {
		this.childUserProfileSearchConditions = childUserProfileSearchConditions;
	}

	public SearchRelation getSearchRelation() {
		return searchRelation;
	}

	public void setSearchRelation(SearchRelation searchRelation) {
		this.searchRelation = searchRelation;
	}

	public void setIsPreprocess(Boolean isPreprocess) {
		this.isPreprocess = isPreprocess;
	}
	
	public Boolean getIsPreprocess() {
		return isPreprocess;
	}

}
