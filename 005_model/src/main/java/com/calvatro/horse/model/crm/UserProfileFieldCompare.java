/*
 * Adds the compared user profile field to FieldCompare. Each constructor only forwards to the
 * matching FieldCompare constructor, so the constructor chosen decides which operand slot is
 * filled.
 */
package com.calvatro.horse.model.crm;

import java.util.List;

/**
 * One field comparison of a user search: the field, the operator and its operands (see FieldCompare).
 */
public class UserProfileFieldCompare extends FieldCompare {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets this field; it stays null until setUserProfileField is called.
     */
    private UserProfileField userProfileField;

    public UserProfileFieldCompare() {
    }

    public UserProfileFieldCompare(SearchCompare searchCompare) {
        super(searchCompare);
    }

    public UserProfileFieldCompare(String value, SearchCompare searchCompare) {
        super(value, searchCompare);
    }

    /**
     * The company id goes into the single-value slot as a Long, not into a field of its own.
     */
    public UserProfileFieldCompare(Long companyId, SearchCompare searchCompare) {
        super(companyId, searchCompare);
    }

    /**
     * Fills minValue and maxValue and leaves value and values unset.
     */
    public UserProfileFieldCompare(String minValue, String maxValue, SearchCompare searchCompare) {
        super(minValue, maxValue, searchCompare);
    }

    public UserProfileFieldCompare(List<Object> values, SearchCompare searchCompare) {
        super(values, searchCompare);
    }

    public UserProfileField getUserProfileField() {
        return userProfileField;
    }

    public void setUserProfileField(UserProfileField userProfileField) {
        this.userProfileField = userProfileField;
    }
}
