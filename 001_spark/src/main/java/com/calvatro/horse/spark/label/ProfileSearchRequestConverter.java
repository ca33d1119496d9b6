/*
 * Turns one ProfileFieldCompare into Elasticsearch clauses appended to a caller's
 * BoolQueryBuilder. buildFieldCompare first adds company-scoped mp or store filters when the
 * search type asks for them and maps the profile field name through SearchRequestFieldMapping. It
 * then adds an inclusive range from the min and max values and a clause chosen by the compare
 * operator. The private helpers build term, exists and range queries, and addBoolQueryBuilder
 * attaches each one under must, should or must_not according to the relation string, dropping null
 * queries.
 */
package com.calvatro.horse.spark.label;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvatro.horse.model.crm.SearchCompare;
import com.calvatro.horse.model.crm.SearchRelation;
import com.calvatro.horse.model.label.ProfileField;
import com.calvatro.horse.model.label.ProfileFieldCompare;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileSearchRequestConverter {

    private static Logger log = LoggerFactory.getLogger(ProfileSearchRequestConverter.class);

    /**
     * Used only to render fieldCompare and values in the info logs below.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

    /**
     * Always added as must clauses regardless of the relation passed to buildFieldCompare, so they
     * restrict results even when the field clause is a should.
     */
    private static void addStoreClause(BoolQueryBuilder boolQueryBuilder, Long companyId) {
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.companyId.get(), companyId));
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.join_field.get(), "merchant"));
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.isStore.get(), 1));
    }

    private static void addMPClause(BoolQueryBuilder boolQueryBuilder, Long companyId) {
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.companyId.get(), companyId));
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.join_field.get(), "mp"));
        boolQueryBuilder.must(new TermQueryBuilder(ProfileField.mp_flag.get(), 3));
        // The nested bool holds only should clauses, so Elasticsearch requires at least one
        // typeOfProduct term to match, and the whole group is a single must clause.
        BoolQueryBuilder typeOfProductQB = new BoolQueryBuilder();
        typeOfProductQB.should(new TermQueryBuilder(ProfileField.typeOfProduct.get(), 0));
        typeOfProductQB.should(new TermQueryBuilder(ProfileField.typeOfProduct.get(), 3));
        typeOfProductQB.should(new TermQueryBuilder(ProfileField.typeOfProduct.get(), 4));
        boolQueryBuilder.must(typeOfProductQB);
    }

    public static void buildFieldCompare(BoolQueryBuilder boolQueryBuilder, String relation, ProfileFieldCompare
            fieldCompare, String searchType, Long companyId) throws Exception {
        // Any other search type, including null, adds no scoping clauses; equalsIgnoreCase is
        // called on the literal, so a null searchType is tolerated.
        if ("mp".equalsIgnoreCase(searchType)) {
            addMPClause(boolQueryBuilder, companyId);
        } else if ("store".equalsIgnoreCase(searchType)) {
            addStoreClause(boolQueryBuilder, companyId);
        }

        String profileField = fieldCompare.getProfileField().get();
        String field = SearchRequestFieldMapping.getMappingField(profileField);
        String searchCompareStr = fieldCompare.getSearchCompare().get();
        Object minValue = fieldCompare.getMinValue();
        Object maxValue = fieldCompare.getMaxValue();
        //按最小值和最大值构造范围查询并添加到boolQuery

        RangeQueryBuilder rangeQueryBuilder = buildRangeQuery(field, minValue, maxValue, true);
        // The min/max range and the operator clause below can both be added under the same
        // relation; the range is skipped when both bounds are null, because buildRangeQuery then
        // returns null.
        addBoolQueryBuilder(boolQueryBuilder, relation, rangeQueryBuilder);

        Object singleValue = fieldCompare.getValue();
        List<Object> values = fieldCompare.getValues();
        log.info("fieldCompare: {}", gson.toJson(fieldCompare));
        log.info("singleValue: {}", singleValue);
        log.info("values: {}", gson.toJson(values));
        // The single value is appended after any listed values, so with values [5] and value 7 the
        // list becomes [5, 7]: et and in match either, while gt and the other range operators use
        // only the first, 5.
        if (null != singleValue) {
            values.add(singleValue);
        }
        Object compareValue = null;
        if (values.size() > 0) {
            compareValue = values.get(0);
        }
        // A compare string matching none of these branches adds no operator clause, leaving only
        // the range, if any.
        if (searchCompareStr.equalsIgnoreCase(SearchCompare.et.get()) || searchCompareStr.equalsIgnoreCase(SearchCompare.in.get())) {
            addBoolQueryBuilder(boolQueryBuilder, relation, buildTermShouldMustNotQuery(SearchRelation.should.get(), field, values));
        } else if (searchCompareStr.equalsIgnoreCase(SearchCompare.not_et.get()) || searchCompareStr.equalsIgnoreCase(SearchCompare.not_in.get())) {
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
     * Produces a bool with one must or mustNot exists clause; any other relation yields an empty
     * bool, though buildFieldCompare passes only the two exists operators.
     */
    private static BoolQueryBuilder buildBoundQuery(String relation, String field) {
        BoolQueryBuilder boolQB = new BoolQueryBuilder();
        if (relation.equalsIgnoreCase(SearchCompare.is_not_null.get())) {
            boolQB.must(new ExistsQueryBuilder(field));
        } else if (relation.equalsIgnoreCase(SearchCompare.is_null.get())) {
            boolQB.mustNot(new ExistsQueryBuilder(field));
        }
        return boolQB;
    }

    /**
     * Null and blank values are skipped: values ["a", "", null, "b"] give terms for a and b only;
     * if every value is skipped, the returned bool is empty, which Elasticsearch treats as
     * matching all documents.
     */
    private static BoolQueryBuilder buildTermShouldMustNotQuery(String relation, String field, List<Object> values) {
        BoolQueryBuilder boolQB = new BoolQueryBuilder();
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
     * Inclusive mode maps bounds to gte and lte; exclusive mode maps them to gt and lt, with the
     * zero case below turning gt 0 into gte 0, so a gt comparison against 0 also matches documents
     * whose value is exactly 0.
     */
    private static RangeQueryBuilder buildRangeQuery(String field, Object minValue, Object maxValue, boolean containsBoundary) {
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(field);
        //没有最小值和最大值时直接返回null
        if (minValue == null && maxValue == null) {
            return null;
        }
        //包含边界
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
                rangeQueryBuilder.lt(maxValue);
            }
        }
        return rangeQueryBuilder;
    }

    /**
     * Matches relation case-insensitively; a null queryBuilder, or a relation other than must,
     * should or must_not, adds nothing, so the clause is dropped without any error.
     */
    private static void addBoolQueryBuilder(BoolQueryBuilder boolQueryBuilder, String relation, QueryBuilder queryBuilder) throws Exception {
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
