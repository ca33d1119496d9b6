/*
 * Single-method contract that ConditionEnum constants implement to build a comparison.
 */
package com.calvatro.horse.model.crm;

public interface  ConditionService {

    public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children);

}
