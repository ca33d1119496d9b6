/*
 * Builds single condition leaves, turns each into a UserProfileFieldCompare through the
 * ConditionEnum constant its select names, and checks the resulting value, bounds, value list and
 * operator. One test reads a company id from SystemContext, so the context map is cleared after
 * each test. The last test parses a nested JSON tree with fastjson and builds only its leaves.
 */
package com.calvatro.horse.model.crm;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.SystemContext;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user field comparisons ConditionEnum builds from the leaves of a condition tree.
 */
public class ConditionEnumTest {

    public static ConditionValueDTO leaf(String select, String value, String... values) {
        ConditionValueDTO dto = new ConditionValueDTO();
        dto.setSelect(select);
        dto.setValue(value);
        dto.setValues(values);
        return dto;
    }

    /**
     * ConditionEnum.valueOf throws IllegalArgumentException when select names no constant, so
     * every select used here must match a constant name exactly.
     */
    private static UserProfileFieldCompare build(ConditionValueDTO dto) {
        return ConditionEnum.valueOf(dto.getSelect()).getUserProfileFieldCompare(dto);
    }

    /**
     * allMatchesTheCompanyOfTheRequest puts companyId_ into the context map. Without this
     * clearing, later tests would still see it.
     */
    @After
    public void clearContext() {
        SystemContext.getContextMap().clear();
    }

    @Test
    public void singleValueConditionsKeepTheValueAndTheSelectedOperator() {
        for (String select : Arrays.asList("et", "not_et", "gt_et", "lt_et", "gt", "lt")) {
            UserProfileFieldCompare compare = build(leaf(select, "18"));
            assertEquals("18", compare.getValue());
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
            assertNull(compare.getMinValue());
            assertTrue(compare.getValues().isEmpty());
        }
    }

    /**
     * The call goes through the valid et constant yet still fails on select "equals". The failure
     * therefore comes from the DTO's select, not from the constant.
     */
    @Test(expected = IllegalArgumentException.class)
    public void aSelectThatNamesNoOperatorIsRejected() {
        ConditionEnum.et.getUserProfileFieldCompare(leaf("equals", "18"));
    }

    @Test
    public void allMatchesTheCompanyOfTheRequest() {
        // The key is companyId_, trailing underscore included. The leaf's value "ignored" is
        // dropped, and 30L is compared with et instead.
        SystemContext.put("companyId_", 30L);
        UserProfileFieldCompare compare = build(leaf("all", "ignored"));
        assertEquals(30L, compare.getValue());
        assertEquals(SearchCompare.et, compare.getSearchCompare());
    }

    /**
     * Given three values, "10" and "20" become min and max, and "30" is never read.
     */
    @Test
    public void betweenTakesTheFirstTwoValuesAsBounds() {
        UserProfileFieldCompare compare = build(leaf("between", null, "10", "20", "30"));
        assertEquals("10", compare.getMinValue());
        assertEquals("20", compare.getMaxValue());
        assertEquals(SearchCompare.between, compare.getSearchCompare());
        assertNull(compare.getValue());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void betweenNeedsTwoValues() {
        build(leaf("between", null, "10"));
    }

    @Test
    public void inAndNotInCopyTheValues() {
        ConditionValueDTO in = leaf("in", null, "a", "b");
        UserProfileFieldCompare compare = build(in);
        // Changing the DTO's array after the build leaves the comparison's list as [a, b], so the
        // values were copied, not shared.
        in.getValues()[0] = "changed";
        assertEquals(Arrays.asList("a", "b"), compare.getValues());
        assertEquals(SearchCompare.in, compare.getSearchCompare());
        assertEquals(SearchCompare.not_in, build(leaf("not_in", null, "a")).getSearchCompare());
    }

    @Test
    public void checkboxAlwaysComparesWithIn() {
        UserProfileFieldCompare compare = build(leaf("checkbox", null, "1", "2"));
        assertEquals(Arrays.asList("1", "2"), compare.getValues());
        assertEquals(SearchCompare.in, compare.getSearchCompare());
    }

    /**
     * A value and values are both given, and both are dropped: value is null and values is an
     * empty list.
     */
    @Test
    public void nullChecksCarryOnlyTheOperator() {
        for (String select : Arrays.asList("is_null", "is_not_null")) {
            UserProfileFieldCompare compare = build(leaf(select, "x", "y"));
            assertEquals(SearchCompare.valueOf(select), compare.getSearchCompare());
            assertNull(compare.getValue());
            assertEquals(Collections.emptyList(), compare.getValues());
        }
    }

    @Test
    public void theLeavesOfAJsonTreeBecomeComparisons() {
        ConditionValueDTO tree = JSON.parseObject("{\"action\":\"must\",\"children\":["
                + "{\"key\":\"gender\",\"select\":\"et\",\"value\":\"1\"},"
                + "{\"action\":\"should\",\"children\":[{\"key\":\"age\",\"select\":\"between\",\"values\":[\"20\",\"30\"]}]}]}",
                ConditionValueDTO.class);
        ConditionValueDTO gender = tree.getChildren()[0];
        UserProfileFieldCompare compare = build(gender);
        // The field is set here from the leaf's key before asserting, so the check on get() does
        // not depend on what the build does with the key.
        compare.setUserProfileField(UserProfileField.valueOf(gender.getKey()));
        assertEquals("gender", compare.getUserProfileField().get());
        assertEquals("1", compare.getValue());

        // Reaches the leaf inside the nested should group; its values ["20","30"] give max "30".
        ConditionValueDTO age = tree.getChildren()[1].getChildren()[0];
        assertEquals("should", tree.getChildren()[1].getAction());
        assertEquals("30", build(age).getMaxValue());
    }
}
