/*
 * Checks the ProfileFieldCompare that crm.ProfileConditionEnum builds from a ConditionValueDTO.
 * Each test builds a leaf DTO with ConditionEnumTest.leaf, looks up the enum constant by the DTO's
 * select string, and reads the operator, the single value, the bounds or the value list from the
 * result.
 */
package com.calvatro.horse.model.crm;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.horse.model.label.ProfileFieldCompare;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static com.calvatro.horse.model.crm.ConditionEnumTest.leaf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The profile field comparisons crm.ProfileConditionEnum builds; range conditions keep a single
 * value here, unlike label.ProfileConditionEnum.
 */
public class ProfileConditionEnumTest {

    /**
     * Picks the constant by name from the select, so a select that names no constant fails here
     * with valueOf's IllegalArgumentException before the enum is reached.
     */
    private static ProfileFieldCompare build(ConditionValueDTO dto) {
        return ProfileConditionEnum.valueOf(dto.getSelect()).getProfileFieldCompare(dto);
    }

    @After
    public void clearContext() {
        // Empties the shared context map so that a companyId_ put by one test is not seen by the
        // next.
        SystemContext.getContextMap().clear();
    }

    @Test
    public void singleValueConditionsKeepTheValueAndTheSelectedOperator() {
        // Each select string must also name a SearchCompare constant, since the expected operator
        // is looked up by the same name.
        for (String select : Arrays.asList("et", "not_et", "gt_et", "lt_et", "gt", "lt")) {
            ProfileFieldCompare compare = build(leaf(select, "5"));
            assertEquals("5", compare.getValue());
            assertNull(compare.getMinValue());
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSelectThatNamesNoOperatorIsRejected() {
        // The exception comes from the select "less", not from the constant lt, so the operator is
        // taken from the DTO rather than from the constant called.
        ProfileConditionEnum.lt.getProfileFieldCompare(leaf("less", "5"));
    }

    @Test
    public void allMatchesTheCompanyOfTheRequest() {
        // The company id is put as the text "31" and comes back as the Long 31. The DTO's value is
        // null and plays no part.
        SystemContext.put("companyId_", "31");
        ProfileFieldCompare compare = build(leaf("all", null));
        assertEquals(31L, compare.getValue());
        assertEquals(SearchCompare.et, compare.getSearchCompare());
    }

    @Test
    public void betweenTakesTheFirstTwoValuesAsBounds() {
        // The bounds come from the first two entries of values; the DTO's single value is null
        // here.
        ProfileFieldCompare compare = build(leaf("between", null, "1", "9"));
        assertEquals("1", compare.getMinValue());
        assertEquals("9", compare.getMaxValue());
    }

    @Test
    public void listConditionsCopyTheValuesAndCheckboxUsesIn() {
        assertEquals(SearchCompare.not_in, build(leaf("not_in", null, "3")).getSearchCompare());
        ProfileFieldCompare checkbox = build(leaf("checkbox", null, "3", "4"));
        assertEquals(Arrays.asList("3", "4"), checkbox.getValues());
        assertEquals(SearchCompare.in, checkbox.getSearchCompare());
    }

    @Test
    public void nullChecksCarryOnlyTheOperator() {
        // The value "x" given in the DTO is dropped, and getValues gives an empty list rather than
        // null.
        ProfileFieldCompare compare = build(leaf("is_not_null", "x"));
        assertEquals(SearchCompare.is_not_null, compare.getSearchCompare());
        assertNull(compare.getValue());
        assertTrue(compare.getValues().isEmpty());
    }
}
