/*
 * Declares the one method that every ProfileConditionEnum constant overrides.
 */
package com.calvatro.horse.model.label;

import com.calvatro.horse.model.crm.ConditionValueDTO;

public interface ProfileConditionService {
    public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children);
}
