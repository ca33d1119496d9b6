/*
 * Converts a tree of UserProfileSearchCondition objects into the JSON text of an Elasticsearch
 * bool query for one company. convertRequest first rewrites the tree in place with
 * preprocessRequest. dealReverseCondition then walks the tree recursively: it opens a nested bool
 * for each branch, folds a promotion id leaf and a price status leaf into one nested query, and
 * hands every other leaf to buildFieldCompare. buildFieldCompare maps the field name and adds
 * company, range, term or exists clauses, and addBoolQueryBuilder attaches each clause as must,
 * should or must_not by a relation string. The caller's condition tree and its value lists are
 * changed along the way.
 */
package com.calvatro.horse.spark.crm.usersearch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvatro.horse.model.crm.SearchCompare;
import com.calvatro.horse.model.crm.SearchRelation;
import com.calvatro.horse.model.crm.UserProfileField;
import com.calvatro.horse.model.crm.UserProfileFieldCompare;
import com.calvatro.horse.model.crm.UserProfileSearchCondition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileSearchRequestConverter {
    private static Logger log = LoggerFactory.getLogger(UserProfileSearchRequestConverter.class);

    /**
     * Only used to write field compares and value lists to the log as JSON.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();


    /**
     * Leaves directly under the root are attached with the root's relation; the result is the JSON
     * that the bool builder's toString produces.
     */
    public static String convertRequest(UserProfileSearchCondition parentCondition, Long companyId) throws Exception {

        SearchRelation parentSearchRelation = parentCondition.getSearchRelation();

        // Preprocessing must come first, since it turns some leaves into branches and so decides
        // which path dealReverseCondition takes for them.
        preprocessRequest(parentCondition);
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        dealReverseCondition(boolQueryBuilder, parentSearchRelation, parentCondition, companyId);
        return boolQueryBuilder.toString();
    }

    /**
     * Walks down the tree. Under every child whose relation is should, it turns each leaf
     * grandchild that has a field compare into a must branch whose single new child carries that
     * compare. Each visited node is marked with isPreprocess, and converted grandchildren are
     * marked too.
     */
    private static void preprocessRequest(UserProfileSearchCondition parentCondition) throws Exception {
        List<UserProfileSearchCondition> childConditions = parentCondition.getChildUserProfileSearchConditions();
        parentCondition.setIsPreprocess(true);
        if (CollectionUtils.isNotEmpty(childConditions)) {
            for (UserProfileSearchCondition childCondition : childConditions) {
                SearchRelation searchRelation = childCondition.getSearchRelation();
                List<UserProfileSearchCondition> grandChildConditions = childCondition.getChildUserProfileSearchConditions();
                if (CollectionUtils.isNotEmpty(grandChildConditions)) {
                    for (UserProfileSearchCondition grandchild : grandChildConditions) {
                        // The rewrite starts at the first leaf grandchild found, and the loop
                        // below then converts all leaf grandchildren of this child at once; those
                        // then have a child, so they no longer pass this check on later passes.
                        if (CollectionUtils.isEmpty(grandchild.getChildUserProfileSearchConditions())) {

                            // The relation is compared as text, ignoring case.
                            if (null != searchRelation && searchRelation.get().equalsIgnoreCase("should")) {
                                // should 关系下的叶子条件包装成 must 子条件
                                for (UserProfileSearchCondition grandChildCondition : grandChildConditions) {
                                    UserProfileFieldCompare profileFieldCompare = grandChildCondition.getUserProfileFieldCompare();
                                    if (null != profileFieldCompare) {
                                        UserProfileSearchCondition condition = new UserProfileSearchCondition(profileFieldCompare);
                                        grandChildCondition.setSearchRelation(SearchRelation.must);
                                        // The leaf's child list must already exist here, since the
                                        // new leaf is added to it rather than set.
                                        grandChildCondition.getChildUserProfileSearchConditions().add(condition);
                                        // Clearing the compare keeps the node out of the promotion
                                        // and status scan in dealReverseCondition, which only
                                        // looks at children that have one.
                                        grandChildCondition.setUserProfileFieldCompare(null);
                                        grandChildCondition.setIsPreprocess(true);
                                    }
                                }
                            }

                        }
                    }
                }

                // Recurses only into children not yet marked; a node is marked when its own call
                // starts, and converted grandchildren are marked above, so they are skipped.
                Boolean isPreprocess = childCondition.getIsPreprocess();
                if (!isPreprocess) {
                    preprocessRequest(childCondition);
                }
            }
        }

    }

    /**
     * Builds the clauses for the children of parentCondition into boolQueryBuilder, recursing for
     * branch children. parentSearchRelation attaches the leaves and the combined promotion group
     * at this level.
     */
    private static void dealReverseCondition(BoolQueryBuilder boolQueryBuilder, SearchRelation parentSearchRelation, UserProfileSearchCondition parentCondition, Long companyId) throws Exception {
        List<UserProfileSearchCondition> childConditions = parentCondition.getChildUserProfileSearchConditions();
        if (CollectionUtils.isNotEmpty(childConditions)) {
            boolean combineQuery = false;
            boolean containPromotion = false;
            boolean containDownPrice = false;
            boolean containBalancePrice = false;
            List<Object> promotionIds = null;
            String keyField = null;
            List<Object> statusValues = null;
            List<Integer> deletedIdx = new ArrayList<Integer>();
            try {
                for (int i = 0; i < childConditions.size(); i++) {
                    UserProfileSearchCondition condition = childConditions.get(i);
                    // A branch child has no field compare; only the leaves are looked at.
                    if (null == condition.getUserProfileFieldCompare()) {
                        continue;
                    }
                    String field = condition.getUserProfileFieldCompare().getUserProfileField().get();
                    // When promotion_id_search appears more than once, the last one's values are
                    // used, though every such index is queued for removal.
                    if (field.equalsIgnoreCase("promotion_id_search")) {
                        containPromotion = true;
                        promotionIds = condition.getUserProfileFieldCompare().getValues();
                        deletedIdx.add(i);
                    }
                    if (field.equalsIgnoreCase("down_price_status") && !containBalancePrice) {
                        containDownPrice = true;
                        keyField = "down_balance_price_status_list.down_price_status";
                        statusValues = condition.getUserProfileFieldCompare().getValues();
                        deletedIdx.add(i);
                    }
                    if (field.equalsIgnoreCase("balance_price_status") && !containDownPrice) {
                        containBalancePrice = true;
                        keyField = "down_balance_price_status_list.balance_price_status";
                        statusValues = condition.getUserProfileFieldCompare().getValues();
                        deletedIdx.add(i);
                    }
                }

                // Combining happens only when a promotion id leaf sits beside a price status leaf;
                // otherwise the recorded indices are ignored and those leaves are built one by one
                // below.
                combineQuery = (containPromotion && containDownPrice) || (containPromotion && containBalancePrice);

                if (combineQuery) {
                    if (null != promotionIds) {
                        BoolQueryBuilder downBalancePriceQueryBuilder = QueryBuilders.boolQuery();
                        // Makes one nested clause per pair of promotion id and status value, each
                        // requiring both inside the same element of
                        // down_balance_price_status_list. Ids [7, 8] with statuses [1] give two
                        // should clauses, and the group matches if either does.
                        for (Object promotionId : promotionIds) {
                            // If both status fields are present, the first one in the list decides
                            // keyField and statusValues; the other stays an ordinary leaf.
                            for (Object statusValue : statusValues) {
                                NestedQueryBuilder nestedQueryBuilder = QueryBuilders.
                                        nestedQuery("down_balance_price_status_list", QueryBuilders.boolQuery().
                                                must(QueryBuilders.matchQuery("down_balance_price_status_list.promotion_id", promotionId)).
                                                must(QueryBuilders.matchQuery(keyField, statusValue)), ScoreMode.None);
                                downBalancePriceQueryBuilder.should(nestedQueryBuilder);
                            }
                        }
                        addBoolQueryBuilder(boolQueryBuilder, parentSearchRelation.get(), downBalancePriceQueryBuilder);
                    }
                    // Removing from the highest index down keeps the lower indices valid; removing
                    // index 0 first would shift index 2 to 1.
                    for (int j = deletedIdx.size() - 1; j >= 0; j--) {
                        childConditions.remove(deletedIdx.get(j).intValue());
                    }
                }
            } catch (Exception e) {

            }
            for (UserProfileSearchCondition condition : childConditions) {
                if (CollectionUtils.isNotEmpty(condition.getChildUserProfileSearchConditions())) {
                    BoolQueryBuilder childBoolQueryBuilder = QueryBuilders.boolQuery();
                    // A branch is attached with its own relation, not the parent's; the recursive
                    // call then fills its clauses into the new bool.
                    addBoolQueryBuilder(boolQueryBuilder, condition.getSearchRelation().get(), childBoolQueryBuilder);
                    dealReverseCondition(childBoolQueryBuilder, condition.getSearchRelation(), condition, companyId);
                } else {
                    UserProfileFieldCompare fieldCompare = condition.getUserProfileFieldCompare();
                    // A leaf's clauses go straight into the current bool under the parent's
                    // relation.
                    buildFieldCompare(boolQueryBuilder, parentSearchRelation.get(), fieldCompare, companyId);
                }
            }
        }
    }

    /**
     * 解析字段设置和值设置
     *
     * @param boolQueryBuilder
     * @param relation
     * @param fieldCompare
     * @param companyId
     */
    public static void buildFieldCompare(BoolQueryBuilder boolQueryBuilder, String relation, UserProfileFieldCompare fieldCompare, Long companyId) throws Exception {
        // Every leaf adds this must term on the company id field, so a bool holding several leaves
        // carries the same company clause several times. Once a bool has a must clause,
        // Elasticsearch treats its should clauses as optional unless minimum_should_match is set.
        boolQueryBuilder.must(new TermQueryBuilder(UserProfileField.company_id.get(), companyId));


        String userProfileField = fieldCompare.getUserProfileField().get();
        // Request names such as promotion_id_search become index names such as promotion_id;
        // unmapped names pass through unchanged.
        String field = UserSearchRequestFieldMapping.getMappingField(userProfileField);
        String searchCompareStr = fieldCompare.getSearchCompare().get();

        Object minValue = fieldCompare.getMinValue();
        Object maxValue = fieldCompare.getMaxValue();
        // Builds the range from the compare's min and max, both inclusive; with neither set,
        // buildRangeQuery returns null and nothing is added.
        RangeQueryBuilder rangeQueryBuilder = buildRangeQuery(field, minValue, maxValue, true);
        addBoolQueryBuilder(boolQueryBuilder, relation, rangeQueryBuilder);

        Object singleValue = fieldCompare.getValue();
        List<Object> values = fieldCompare.getValues();
        log.info("fieldCompare: {}", gson.toJson(fieldCompare));
        log.info("singleValue: {}", singleValue);
        log.info("values: {}", gson.toJson(values));
        if (null != singleValue) {
            // The single value is appended to the compare's own values list, so that list must be
            // non-null and is changed for the caller.
            values.add(singleValue);
        }
        Object compareValue = null;
        if (values.size() > 0) {
            // Only the first value feeds the gt, gt_et, lt and lt_et cases; with no values it
            // stays null and those cases add nothing.
            compareValue = values.get(0);
        }

        // A compare string matching none of the branches below adds nothing beyond the company and
        // range clauses.
        if (searchCompareStr.equalsIgnoreCase(SearchCompare.et.get())
                || searchCompareStr.equalsIgnoreCase(SearchCompare.in.get())) {

            // These mapped names live inside the nested down_balance_price_status_list objects, so
            // they need nested queries instead of plain terms.
            if (field.equalsIgnoreCase("promotion_id") ||
                    field.equalsIgnoreCase("down_price_status") ||
                    field.equalsIgnoreCase("balance_price_status")) {
                BoolQueryBuilder downBalancePriceQueryBuilder = QueryBuilders.boolQuery();
                // Adds one nested should clause per value, so values [3, 5] match a document with
                // an element whose field is 3 or 5.
                for (Object value : values) {
                    if (value instanceof Double) {
                        // Gson reads every number as a Double; long division makes it whole again
                        // (12.0 becomes 12), as the Long promotion ids and the status codes are stored.
                        value = Math.round((Double) value * 100) / 100;
                    }

                    NestedQueryBuilder nestedQueryBuilder = QueryBuilders.
                            nestedQuery("down_balance_price_status_list", QueryBuilders.boolQuery().
                                            must(QueryBuilders.matchQuery("down_balance_price_status_list." + field, value)),
                                    ScoreMode.None);
                    downBalancePriceQueryBuilder.should(nestedQueryBuilder);
                }
                addBoolQueryBuilder(boolQueryBuilder, relation, downBalancePriceQueryBuilder);
            } else {
                // For other fields, et and in both become a should-bool of term queries, so any
                // one listed value matches.
                addBoolQueryBuilder(boolQueryBuilder, relation, buildTermShouldMustNotQuery(SearchRelation.should.get(), field, values));
            }

        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.not_et.get())
                || searchCompareStr.equalsIgnoreCase(SearchCompare.not_in.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildTermShouldMustNotQuery(SearchRelation.must_not.get(), field, values));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.gt_et.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildRangeQuery(field, compareValue, null, true));

        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.lt_et.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildRangeQuery(field, null, compareValue, true));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.gt.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildRangeQuery(field, compareValue, null, false));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.lt.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildRangeQuery(field, null, compareValue, false));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.is_not_null.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildBoundQuery(SearchCompare.is_not_null.get(), field));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.is_null.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildBoundQuery(SearchCompare.is_null.get(), field));
        }
    }

    /**
     * Returns a bool holding one exists clause, as must for is_not_null and as must_not for
     * is_null; any other relation gives a bool with no clauses.
     */
    private static BoolQueryBuilder buildBoundQuery(String relation, String field) {
        BoolQueryBuilder boolQB = QueryBuilders.boolQuery();
        if (relation.equalsIgnoreCase(SearchCompare.is_not_null.get())) {
            boolQB.must(new ExistsQueryBuilder(field));
        } else if (relation.equalsIgnoreCase(SearchCompare.is_null.get())) {
            boolQB.mustNot(new ExistsQueryBuilder(field));
        }
        return boolQB;
    }

    /**
     * Builds a bool of term clauses, as should for the should relation and as must_not for
     * must_not. Null and blank values are skipped, so all-blank input gives a bool with no
     * clauses.
     */
    private static BoolQueryBuilder buildTermShouldMustNotQuery(String relation, String field, List<Object> values) {
        BoolQueryBuilder boolQB = QueryBuilders.boolQuery();
        if (relation.equalsIgnoreCase(SearchRelation.should.get())) {
            for (Object value : values) {
                if (null != value && StringUtils.isNotBlank(value.toString())) {
                    boolQB.should(new TermQueryBuilder(field, value));
                }
            }
        } else if (relation.equalsIgnoreCase(SearchRelation.must_not.get())) {
            for (Object value : values) {
                if (null != value && StringUtils.isNotBlank(value.toString())) {
                    boolQB.mustNot(new TermQueryBuilder(field, value));
                }
            }
        }
        return boolQB;
    }

    /**
     * 设置range query条件
     *
     * @param field
     * @param minValue
     * @param maxValue
     * @param containsBoundary
     * @return
     */
    private static RangeQueryBuilder buildRangeQuery(String field, Object minValue, Object maxValue, boolean containsBoundary) {
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(field);
        // Returns null when neither bound is set, which addBoolQueryBuilder then ignores. For
        // example, min 18 and max 30 with containsBoundary true give gte 18 and lte 30.
        if (minValue == null && maxValue == null) {
            return null;
        }
        if (containsBoundary) {
            if (null != minValue) {
                rangeQueryBuilder.gte(minValue);
            }
            if (null != maxValue) {
                rangeQueryBuilder.lte(maxValue);
            }
        } else {
            if (null != minValue) {
                // A numeric zero of any boxed type (Integer, Long, Double and so on) gets gte.
                if (minValue instanceof Number && ((Number) minValue).doubleValue() == 0) {
                    rangeQueryBuilder.gte(0);
                } else {
                    rangeQueryBuilder.gt(minValue);
                }
            }
            if (null != maxValue) {
                // Only the lower bound gets the zero case; a max of 0 stays a strict lt 0.
                rangeQueryBuilder.lt(maxValue);
            }
        }
        return rangeQueryBuilder;
    }

    /**
     * 内外层queryBuilder添加子query
     *
     * @param boolQueryBuilder
     * @param relation
     * @param queryBuilder
     * @throws Exception
     */
    private static void addBoolQueryBuilder(BoolQueryBuilder boolQueryBuilder, String relation, QueryBuilder queryBuilder) throws Exception {
        // A null clause is skipped, which is how an unset range is dropped; a relation other than
        // must, should or must_not, in any letter case, also adds nothing.
        if (null != queryBuilder) {
            if (relation.equalsIgnoreCase(SearchRelation.must.get())) {
                boolQueryBuilder.must(queryBuilder);
            } else if (relation.equalsIgnoreCase(SearchRelation.should.get())) {
                boolQueryBuilder.should(queryBuilder);
            } else if (relation.equalsIgnoreCase(SearchRelation.must_not.get())) {
                boolQueryBuilder.mustNot(queryBuilder);
            }
        }
    }
}
