/*
 * Turns one condition picked in a user profile filter into a ProfileFieldCompare, with each
 * constant overriding getProfileFieldCompare from ProfileConditionService. Most constants take the
 * operator from SearchCompare.valueOf(children.getSelect()), so select must exactly match a
 * SearchCompare constant name or valueOf throws IllegalArgumentException. The enum constant itself
 * only decides how the value or values are read from the DTO.
 */
package com.calvatro.horse.model.crm;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.horse.model.label.ProfileConditionService;
import com.calvatro.horse.model.label.ProfileFieldCompare;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public enum ProfileConditionEnum implements ProfileConditionService{

	/**
	 * 等于
	 */
	et{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			// Single-value form shared by et through lt, pairing getValue() with the operator
			// named by select, which need not match this constant; select "gt" here yields a gt
			// comparison.
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
		
	},
	/**
	 * 不等于
	 */
	not_et{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
	},
	/**
	 * 大于等于
	 */
	gt_et{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
		
	},
	
	/*
	 * 小于等于
	 */
	lt_et{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
		
	},
	/**
	 * 大于
	 */
	gt{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
		
	},
	/**
	 * 小于
	 */
	lt{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			return new ProfileFieldCompare(children.getValue(), SearchCompare.valueOf(children.getSelect()));
		}
	   
    },
	/**
	 * 所有
	 */
	all{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			// Ignores the DTO entirely and builds an et comparison against
			// SystemContext.getCompanyId(), so no value or select is needed for this constant.
			return new ProfileFieldCompare(SystemContext.getCompanyId(), SearchCompare.et);
		}
	},
	/**
	 * 大于并且小于
	 */
	between{
		@Override
		public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
			// Reads the first two entries of getValues() in order; fewer than two entries throws
			// ArrayIndexOutOfBoundsException, and entries past the second are ignored.
			return new ProfileFieldCompare(children.getValues()[0],children.getValues()[1], SearchCompare.valueOf(children.getSelect()));
		}
	},
    
    in {
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
            // Copies the values array into a new ArrayList so the comparison holds a List instead
            // of the DTO's array.
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },

    not_in {
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.valueOf(children.getSelect()));
        }
    },
    checkbox {
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
            // Always uses SearchCompare.in, so select is never read for this constant.
            return new ProfileFieldCompare(Lists.newArrayList(children.getValues()), SearchCompare.in);
        }
    },
    
    is_not_null {
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
            // Null checks carry only the operator; getValue and getValues are not read.
            return new ProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    },
    
    is_null {
        @Override
        public ProfileFieldCompare getProfileFieldCompare(ConditionValueDTO children) {
            return new ProfileFieldCompare(SearchCompare.valueOf(children.getSelect()));
        }
    }
   

}
