/*
 * Checks the ProfileFieldCompare that label.ProfileConditionEnum builds, in the same way as the
 * crm test: a leaf DTO, the constant named by its select, and the result's operator, value, bounds
 * and list. Equality keeps the single value. Between takes two bounds. List selects copy their
 * values into a list, and the null checks keep only the operator. The context map is cleared after
 * every test, so the company id set for "all" does not carry over.
 */
package com.calvatro.horse.model.label;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.horse.model.crm.ConditionValueDTO;
import com.calvatro.horse.model.crm.SearchCompare;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static com.calvatro.horse.model.crm.ConditionEnumTest.leaf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The profile field comparisons label.ProfileConditionEnum builds; here the range conditions
 * become open-ended min/max bounds.
 */
public class ProfileConditionEnumTest {

    /**
     * An unknown select fails here in valueOf, before any constant's getProfileFieldCompare runs.
     */
    private static ProfileFieldCompare build(ConditionValueDTO dto) {
        return ProfileConditionEnum.valueOf(dto.getSelect()).getProfileFieldCompare(dto);
    }

    @After
    public void clearContext() {
        SystemContext.getContextMap().clear();
    }

    @Test
    public void equalityConditionsKeepTheValue() {
        for (String select : Arrays.asList("et", "not_et")) {
            ProfileFieldCompare compare = build(leaf(select, "7"));
            assertEquals("7", compare.getValue());
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
        }
    }

    @Test
    public void greaterConditionsSetOnlyTheLowerBound() {
        // The value moves into minValue and getValue is null, so code that reads the plain value
        // of a range condition gets nothing.
        for (String select : Arrays.asList("gt_et", "gt")) {
            ProfileFieldCompare compare = build(leaf(select, "7"));
            assertEquals("7", compare.getMinValue());
            assertNull(compare.getMaxValue());
            assertNull(compare.getValue());
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
        }
    }

    @Test
    public void lessConditionsSetOnlyTheUpperBound() {
        for (String select : Arrays.asList("lt_et", "lt")) {
            // Mirror of the greater case: "7" lands in maxValue only, and minValue stays null.
            ProfileFieldCompare compare = build(leaf(select, "7"));
            assertNull(compare.getMinValue());
            assertEquals("7", compare.getMaxValue());
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
        }
    }

    @Test(expected = NullPointerException.class)
    public void aMissingSelectIsRejected() {
        // A null select makes even the constant et throw NullPointerException, as Enum.valueOf
        // does for a null name. This suggests the operator is read from the DTO's select.
        ProfileConditionEnum.et.getProfileFieldCompare(leaf(null, "7"));
    }

    @Test
    public void allMatchesTheCompanyOfTheRequest() {
        // Here companyId_ is the Integer 32 and comes back as the Long 32. The DTO's value "7" is
        // ignored.
        SystemContext.put("companyId_", 32);
        ProfileFieldCompare compare = build(leaf("all", "7"));
        assertEquals(32L, compare.getValue());
        assertEquals(SearchCompare.et, compare.getSearchCompare());
    }

    @Test
    public void betweenTakesTheFirstTwoValuesAsBounds() {
        // Only the first two values are used as bounds; the third value, "99", is ignored.
        ProfileFieldCompare compare = build(leaf("between", null, "1", "9", "99"));
        assertEquals("1", compare.getMinValue());
        assertEquals("9", compare.getMaxValue());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void betweenNeedsTwoValues() {
        // With no values, reading the first bound fails with ArrayIndexOutOfBoundsException; there
        // is no length check.
        build(leaf("between", null));
    }

    @Test
    public void listConditionsCopyTheValuesAndCheckboxUsesIn() {
        ConditionValueDTO in = leaf("in", null, "a", "b");
        ProfileFieldCompare compare = build(in);
        // Changing the DTO's array after the build leaves the compare's list as it was, so the
        // values are copied, not wrapped.
        in.getValues()[1] = "changed";
        assertEquals(Arrays.asList("a", "b"), compare.getValues());
        assertEquals(SearchCompare.in, compare.getSearchCompare());
        assertEquals(SearchCompare.not_in, build(leaf("not_in", null, "a")).getSearchCompare());
        assertEquals(SearchCompare.in, build(leaf("checkbox", null, "a")).getSearchCompare());
    }

    @Test
    public void nullChecksCarryOnlyTheOperator() {
        // The value "x" and the extra value "y" are both dropped.
        ProfileFieldCompare compare = build(leaf("is_null", "x", "y"));
        assertEquals(SearchCompare.is_null, compare.getSearchCompare());
        assertNull(compare.getValue());
        assertTrue(compare.getValues().isEmpty());
    }
}
