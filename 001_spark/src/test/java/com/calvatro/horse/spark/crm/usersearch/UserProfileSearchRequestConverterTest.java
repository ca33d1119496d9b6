/*
 * Checks UserProfileSearchRequestConverter by building search conditions and comparing the
 * Elasticsearch JSON it produces with hand-written expected strings, both in compacted form.
 * Single leaves go through buildFieldCompare into a fresh bool query for company 7, and whole
 * condition trees go through convertRequest with the same company. The helpers compare, leaf, must
 * and range build the two sides, so each assertion sets one expected clause against one actual
 * query.
 */
package com.calvatro.horse.spark.crm.usersearch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import com.calvatro.horse.model.crm.SearchCompare;
import com.calvatro.horse.model.crm.SearchRelation;
import com.calvatro.horse.model.crm.UserProfileField;
import com.calvatro.horse.model.crm.UserProfileFieldCompare;
import com.calvatro.horse.model.crm.UserProfileSearchCondition;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

/** The condition-to-query rules: each comparison kind, each relation, the field names, and condition trees. */
public class UserProfileSearchRequestConverterTest {

    /**
     * The company term that the expected strings splice in as the first must entry; its value 7 is
     * the company id passed to every converter call below.
     */
    private static final String COMPANY = "{\"term\":{\"company_id\":{\"value\":7}}}";

    /** The query without whitespace, default boosts and the default adjust_pure_negative. */
    static String compact(String query) {
        // Whitespace goes first, so the replacements match the serialized pairs exactly. The two
        // boost forms cover a boost that follows another field and one that opens an object.
        // Spaces inside string values are stripped as well, so expected values must be written
        // without them.
        return query.replaceAll("\\s", "").replace(",\"boost\":1.0", "").replace("\"boost\":1.0,", "")
                .replace(",\"adjust_pure_negative\":true", "");
    }

    static UserProfileFieldCompare compare(UserProfileField field, SearchCompare searchCompare, Object... values) {
        // Copies the values into a resizable ArrayList rather than handing over the fixed-size
        // Arrays.asList view; passing no values, as the null checks do, gives an empty list.
        UserProfileFieldCompare c = new UserProfileFieldCompare(new ArrayList<>(Arrays.asList(values)), searchCompare);
        // The field is set after construction because this constructor takes only the values and
        // the comparison.
        c.setUserProfileField(field);
        return c;
    }

    /**
     * The relation string ("must", "should" or "must_not") decides which array of the outer bool
     * the leaf lands in, as the relation test shows.
     */
    static String leaf(String relation, UserProfileFieldCompare compare) throws Exception {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // Starts from an empty bool query so the output holds only the company term and this one
        // leaf.
        UserProfileSearchRequestConverter.buildFieldCompare(query, relation, compare, 7L);
        return compact(query.toString());
    }

    /** One leaf under must: the company term, then the leaf's clause. */
    static String must(String clause) {
        return "{\"bool\":{\"must\":[" + COMPANY + "," + clause + "]}}";
    }

    /**
     * Concatenating a null bound prints JSON null, and a string bound must be passed already
     * quoted, as the between case does with "\"5\"".
     */
    static String range(String field, Object from, Object to, boolean lower, boolean upper) {
        return "{\"range\":{\"" + field + "\":{\"from\":" + from + ",\"to\":" + to + ",\"include_lower\":" + lower
                + ",\"include_upper\":" + upper + "}}}";
    }

    @Test
    public void equalAndInAreAnyOfTheTermsNotEqualAndNotInNoneOfThem() throws Exception {
        // Two term clauses under should, one per value, so a match needs at least one of them; in
        // gives this form and not_in puts the same terms under must_not.
        String any = "{\"bool\":{\"should\":[{\"term\":{\"gender\":{\"value\":1}}},{\"term\":{\"gender\":{\"value\":2}}}]}}";
        assertEquals(must(any), leaf("must", compare(UserProfileField.gender, SearchCompare.in, 1, 2)));
        // The not_in form is derived from the in form by swapping the array name, so the term
        // clauses themselves are expected to be identical.
        assertEquals(must(any.replace("should", "must_not")), leaf("must", compare(UserProfileField.gender, SearchCompare.not_in, 1, 2)));
        // a single value joins the values; blank values are left out
        UserProfileFieldCompare et = compare(UserProfileField.gender, SearchCompare.et, " ");
        et.setValue(1);
        // Only the term for 1 is expected, which shows that the blank " " given at construction is
        // dropped. A single value is still wrapped in a should array.
        assertEquals(must("{\"bool\":{\"should\":[{\"term\":{\"gender\":{\"value\":1}}}]}}"), leaf("must", et));
        // not_et with one value takes the not_in shape: the single term under must_not.
        assertEquals(must("{\"bool\":{\"must_not\":[{\"term\":{\"gender\":{\"value\":1}}}]}}"),
                leaf("must", compare(UserProfileField.gender, SearchCompare.not_et, 1)));
    }

    @Test
    public void comparisonsAreRangesOnTheFirstValue() throws Exception {
        UserProfileField f = UserProfileField.rec_one_mon_tra_mon;
        String n = "rec_one_mon_tra_mon";
        // Only the first value is used: with values 10 and 20, gt_et expects from 10 with no upper
        // bound, and 20 is ignored.
        assertEquals(must(range(n, 10, null, true, true)), leaf("must", compare(f, SearchCompare.gt_et, 10, 20)));
        assertEquals(must(range(n, null, 10, true, true)), leaf("must", compare(f, SearchCompare.lt_et, 10)));
        // Strict gt clears include_lower only; the unused upper flag stays true while its bound is
        // null, and lt mirrors this with include_upper.
        assertEquals(must(range(n, 10, null, false, true)), leaf("must", compare(f, SearchCompare.gt, 10)));
        assertEquals(must(range(n, null, 10, true, false)), leaf("must", compare(f, SearchCompare.lt, 10)));
        // greater than 0 counts 0 in
        assertEquals(must(range(n, 0, null, true, true)), leaf("must", compare(f, SearchCompare.gt, 0)));
        // a min/max pair is a range with both bounds, whatever the comparison
        UserProfileFieldCompare between = new UserProfileFieldCompare("5", "9", SearchCompare.between);
        between.setUserProfileField(f);
        // Both bounds are expected quoted, because the min and max were given as strings, and both
        // ends are inclusive.
        assertEquals(must(range(n, "\"5\"", "\"9\"", true, true)), leaf("must", between));
    }

    @Test
    public void nullChecksAreExistsQueries() throws Exception {
        String exists = "{\"exists\":{\"field\":\"email\"}}";
        // is_not_null takes no values and becomes an exists query under an inner must, while
        // is_null puts the same exists query under must_not.
        assertEquals(must("{\"bool\":{\"must\":[" + exists + "]}}"), leaf("must", compare(UserProfileField.email, SearchCompare.is_not_null)));
        assertEquals(must("{\"bool\":{\"must_not\":[" + exists + "]}}"), leaf("must", compare(UserProfileField.email, SearchCompare.is_null)));
    }

    @Test
    public void theRelationPlacesTheClauseAndTheCompanyTermIsAlwaysAMust() throws Exception {
        String clause = range("age", 30, null, true, true);
        // With should, the company term stays alone in the outer must and the leaf goes into a
        // sibling should array, so the relation picks the outer array and leaves the company
        // filter mandatory.
        assertEquals("{\"bool\":{\"must\":[" + COMPANY + "],\"should\":[" + clause + "]}}",
                leaf("should", compare(UserProfileField.age, SearchCompare.gt_et, 30)));
        assertEquals("{\"bool\":{\"must\":[" + COMPANY + "],\"must_not\":[" + clause + "]}}",
                leaf("must_not", compare(UserProfileField.age, SearchCompare.gt_et, 30)));
    }

    @Test
    public void requestFieldsAreRenamedToTheIndexFields() throws Exception {
        // pay_type is expected under all_pay_type and city under city_name; the string value "hz"
        // serializes quoted.
        assertEquals(must("{\"bool\":{\"should\":[{\"term\":{\"all_pay_type\":{\"value\":2}}}]}}"),
                leaf("must", compare(UserProfileField.pay_type, SearchCompare.et, 2)));
        assertEquals(must("{\"bool\":{\"should\":[{\"term\":{\"city_name\":{\"value\":\"hz\"}}}]}}"),
                leaf("must", compare(UserProfileField.city, SearchCompare.et, "hz")));
        // a promotion is matched inside the nested price-status documents, its id made whole
        String nested = "{\"nested\":{\"query\":{\"bool\":{\"must\":[{\"match\":{\"down_balance_price_status_list.promotion_id\":"
                + "{\"query\":12,\"operator\":\"OR\",\"prefix_length\":0,\"max_expansions\":50,\"fuzzy_transpositions\":true,"
                + "\"lenient\":false,\"zero_terms_query\":\"NONE\",\"auto_generate_synonyms_phrase_query\":true}}}]}},"
                + "\"path\":\"down_balance_price_status_list\",\"ignore_unmapped\":false,\"score_mode\":\"none\"}}";
        // The nested promotion query sits in a should like any other in leaf, but it carries a
        // match clause rather than a term. Its default match options remain in the expected text
        // because compact removes only boosts and adjust_pure_negative.
        assertEquals(must("{\"bool\":{\"should\":[" + nested + "]}}"),
                leaf("must", compare(UserProfileField.promotion_id_search, SearchCompare.in, 12.0)));
    }

    @Test
    public void aBranchJoinsItsParentByItsRelationAndTheLeavesOfAShouldBranchAreEachWrappedInAMust() throws Exception {
        UserProfileSearchCondition gender = new UserProfileSearchCondition(compare(UserProfileField.gender, SearchCompare.et, 1));
        UserProfileSearchCondition age = new UserProfileSearchCondition(compare(UserProfileField.age, SearchCompare.gt_et, 30));
        UserProfileSearchCondition email = new UserProfileSearchCondition(compare(UserProfileField.email, SearchCompare.is_not_null));
        // The either branch is a should over age and email, and the root is a must over gender and
        // either.
        UserProfileSearchCondition either = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(age, email)), SearchRelation.should);
        UserProfileSearchCondition root = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(gender, either)), SearchRelation.must);
        // Each leaf of the should branch is expected as its own must(company, clause) bool, so it
        // carries its own copy of the company term.
        String ageMust = must(range("age", 30, null, true, true));
        String emailMust = must("{\"bool\":{\"must\":[{\"exists\":{\"field\":\"email\"}}]}}");
        // Gender's should sits beside the company term in the root's must. The either branch joins
        // the root's should as one bool whose must lists the two wrapped leaves.
        assertEquals("{\"bool\":{\"must\":[" + COMPANY + ",{\"bool\":{\"should\":[{\"term\":{\"gender\":{\"value\":1}}}]}}],"
                        + "\"should\":[{\"bool\":{\"must\":[" + ageMust + "," + emailMust + "]}}]}}",
                compact(UserProfileSearchRequestConverter.convertRequest(root, 7L)));
    }

    @Test
    public void aPromotionWithAPriceStatusBecomesOnePairedNestedQuery() throws Exception {
        UserProfileSearchCondition promotion = new UserProfileSearchCondition(compare(UserProfileField.promotion_id_search, SearchCompare.in, 12));
        UserProfileSearchCondition down = new UserProfileSearchCondition(compare(UserProfileField.down_price_status, SearchCompare.in, 1));
        UserProfileSearchCondition root = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(promotion, down)), SearchRelation.must);
        String query = compact(UserProfileSearchRequestConverter.convertRequest(root, 7L));
        // Splitting on the key gives one piece more than it has occurrences, so two pieces means
        // exactly one nested query holds both the promotion and the price status.
        assertEquals(1, query.split("\"nested\"").length - 1);
        assertEquals(true, query.contains("{\"match\":{\"down_balance_price_status_list.promotion_id\":{\"query\":12,"));
        assertEquals(true, query.contains("{\"match\":{\"down_balance_price_status_list.down_price_status\":{\"query\":1,"));
        // Asserts that no company term appears anywhere in the output of this tree.
        assertEquals(false, query.contains("company_id"));
    }

    @Test
    public void aBranchBeforeThePromotionLeavesItPairedWithThePriceStatus() throws Exception {
        UserProfileSearchCondition gender = new UserProfileSearchCondition(compare(UserProfileField.gender, SearchCompare.et, 1));
        UserProfileSearchCondition branch = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(gender)), SearchRelation.must);
        UserProfileSearchCondition promotion = new UserProfileSearchCondition(compare(UserProfileField.promotion_id_search, SearchCompare.in, 12));
        UserProfileSearchCondition down = new UserProfileSearchCondition(compare(UserProfileField.down_price_status, SearchCompare.in, 1));
        // The gender branch comes first among the root's children, and one nested query is still
        // expected, so the promotion and price status that follow it are still paired.
        UserProfileSearchCondition root = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(branch, promotion, down)), SearchRelation.must);
        assertEquals(1, compact(UserProfileSearchRequestConverter.convertRequest(root, 7L)).split("\"nested\"").length - 1);
    }

    @Test
    public void aPromotionLeafJoinsItsParentByTheRelation() throws Exception {
        String query = leaf("must_not", compare(UserProfileField.promotion_id_search, SearchCompare.in, 12.0));
        // Only the prefix is checked: the company term alone in must, then a must_not whose first
        // entry is a should wrapping the nested promotion query.
        assertEquals(true, query.startsWith("{\"bool\":{\"must\":[" + COMPANY + "],\"must_not\":[{\"bool\":{\"should\":[{\"nested\""));
    }

    @Test
    public void aPromotionWithBothPriceStatusesKeepsBothFilters() throws Exception {
        UserProfileSearchCondition promotion = new UserProfileSearchCondition(compare(UserProfileField.promotion_id_search, SearchCompare.in, 12));
        UserProfileSearchCondition down = new UserProfileSearchCondition(compare(UserProfileField.down_price_status, SearchCompare.in, 1));
        UserProfileSearchCondition balance = new UserProfileSearchCondition(compare(UserProfileField.balance_price_status, SearchCompare.in, 2));
        UserProfileSearchCondition root = new UserProfileSearchCondition(new ArrayList<>(Arrays.asList(promotion, down, balance)), SearchRelation.must);
        // Only the presence of both match clauses is checked here, not how many nested queries
        // there are.
        String query = compact(UserProfileSearchRequestConverter.convertRequest(root, 7L));
        assertEquals(true, query.contains("{\"match\":{\"down_balance_price_status_list.down_price_status\":{\"query\":1,"));
        assertEquals(true, query.contains("{\"match\":{\"down_balance_price_status_list.balance_price_status\":{\"query\":2,"));
    }
}
