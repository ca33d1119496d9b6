/*
 * Maps each condition name to a builder that turns a ConditionValueDTO into a
 * UserProfileFieldCompare through the ConditionService method. Most constants take the operator
 * from the DTO's getSelect and differ only in value form: one value, a two-element range, a list,
 * or none. all and checkbox fix the operator themselves, and all reads the company id from
 * SystemContext instead of the DTO.
 */
package com.calvatro.horse.model.crm;

import com.calvatro.architecture.caddy.SystemContext;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public enum ConditionEnum implements ConditionService {
    et(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // The operator comes from getSelect, not from this constant's name, so the two can
            // differ; et, not_et, gt_et, lt_et, gt and lt all share this same body.
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    not_et(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    gt_et(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    lt_et(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    gt(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    lt(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
        }
    },
    all(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // Ignores the DTO entirely: the value is the company id held by SystemContext when
            // this runs, compared with SearchCompare.et.
            return new UserProfileFieldCompare(SystemContext.getCompanyId(), SearchCompare.et);
        }
    },
    between(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // Needs getValues to hold at least two entries; with fewer, array indexing throws
            // ArrayIndexOutOfBoundsException, and entries past the second are ignored.
            return new UserProfileFieldCompare(children.getValues()[0], children.getValues()[1], SearchCompare.valueOf(children.getSelect()));
        }
    },
    in(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // Guava's Lists.newArrayList copies the array into a new list, so later changes to the
            // DTO's array do not reach the comparison.
            return new UserProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },
    not_in(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },
    checkbox(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // Uses SearchCompare.in whatever getSelect says, so a checkbox condition is always
            // built as an in comparison over the list.
            return new UserProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.in);
        }
    },
    is_not_null(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            // Null checks pass only the operator; getValue and getValues are not read.
            return new UserProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    },
    is_null(){
        @Override
        public UserProfileFieldCompare getUserProfileFieldCompare(ConditionValueDTO children) {
            return new UserProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    };


}
