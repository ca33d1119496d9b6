/*
 * Turns one condition from a ConditionValueDTO into a ProfileFieldCompare, with the chosen
 * constant deciding how the DTO is read. Each constant overrides the single
 * ProfileConditionService method. Most take the operator from
 * SearchCompare.valueOf(children.getSelect()), so the DTO's select string decides the comparison
 * while the constant decides where the operands go. Single values go into one of two range slots,
 * the values array becomes a list or a pair of bounds, and the null checks carry an operator only.
 */
package com.calvatro.horse.model.label;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.horse.model.crm.ConditionValueDTO;
import com.calvatro.horse.model.crm.SearchCompare;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/** 用户画像条件匹配
 */
public enum ProfileConditionEnum implements ProfileConditionService{

    /**
     * et and not_et build their results the same way: the single value goes to the two-argument
     * constructor, and only the operator resolved from select differs.
     */
    et(){
        //等于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    not_et(){
        //不等于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    /**
     * The value fills the first of the two slots and null fills the second. That first slot is the
     * one between fills with values[0], so the range is left open on the upper side.
     */
    gt_et(){
        //大于等于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(children.getValue(), null ,SearchCompare.valueOf(children.getSelect()));
        }
    },
    /**
     * Mirrors gt_et: null fills the first slot and the value fills the second, the slot between
     * fills with values[1].
     */
    lt_et(){
        //小于等于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(null, children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    gt(){
        //大于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(children.getValue(), null ,SearchCompare.valueOf(children.getSelect()));
        }
    },
    lt(){
        //小于
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(null, children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    /**
     * Ignores the DTO entirely and compares for equality against the company id held by
     * SystemContext, so the condition reduces to a company-id test.
     */
    all(){
        //全部
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children ){
            return new ProfileFieldCompare(SystemContext.getCompanyId(), SearchCompare.et);
        }
    },
    /**
     * Reads exactly values[0] and values[1]. An array with fewer than two entries throws
     * ArrayIndexOutOfBoundsException, and any entries past the second are ignored.
     */
    between(){
        //区间
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(children.getValues()[0], children.getValues()[1], SearchCompare.valueOf(children.getSelect()));
        }
    },
    /**
     * in and not_in copy the values array into a new list through the Guava Lists shaded inside
     * Curator, so the operand is a list, not the raw array.
     */
    in(){
        //包含
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },
    not_in(){
        //不包含
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },
    /**
     * Unlike in, the select string is not read here; the operator is always SearchCompare.in.
     */
    checkbox(){
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.in);
        }
    },
    /**
     * is_not_null and is_null pass only the operator, because a null check has no operand.
     */
    is_not_null(){
        //不为空
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    },
    is_null(){
        //为空
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children){
            return new ProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    }
}
