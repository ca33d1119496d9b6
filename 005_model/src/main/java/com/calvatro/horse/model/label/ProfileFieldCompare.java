/*
 * Adds to FieldCompare the profile field a comparison applies to. Each constructor hands its
 * arguments unchanged to the FieldCompare constructor of the same shape, and none of them sets
 * profileField.
 */
package com.calvatro.horse.model.label;

import com.calvatro.horse.model.crm.FieldCompare;
import com.calvatro.horse.model.crm.SearchCompare;

import java.util.List;

/**
 * One field comparison of a profile (product, store) search: the field, the operator and its operands (see
 * FieldCompare).
 */
public class ProfileFieldCompare extends FieldCompare {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setProfileField is called, because no constructor takes it.
     */
    private ProfileField profileField;

    public ProfileFieldCompare() {
    }

    public ProfileFieldCompare(SearchCompare searchCompare) {
        super(searchCompare);
    }

    public ProfileFieldCompare(String value, SearchCompare searchCompare) {
        super(value, searchCompare);
    }

    public ProfileFieldCompare(Long companyId, SearchCompare searchCompare) {
        super(companyId, searchCompare);
    }

    /**
     * The bounds are passed in min-then-max order. Swapping them still compiles, since both are
     * String.
     */
    public ProfileFieldCompare(String minValue, String maxValue, SearchCompare searchCompare) {
        super(minValue, maxValue, searchCompare);
    }

    public ProfileFieldCompare(List<Object> values, SearchCompare searchCompare) {
        super(values, searchCompare);
    }

    public ProfileField getProfileField() {
        return profileField;
    }

    public void setProfileField(ProfileField profileField) {
        this.profileField = profileField;
    }
}
