/*
 * Starts one Elasticsearch node for the whole class and builds the "search" environment's dated
 * profile index through UserProfileIndexService. It then points user_alias at that index and posts
 * the three profiles with refresh, so every search test sees them at once. The tests drive
 * UserSearchServiceImpl: finds adds one condition group to a company-7 request, and ids sets a
 * sort and returns user ids in reply order. The index test works on its own environment, so it
 * must leave the search index in place. stopNode closes the clients and the node, then deletes the
 * data directory.
 */
package com.calvatro.horse.api.search;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.api.common.DateUtil;
import com.calvatro.horse.api.model.UserProfileDTO;
import com.calvatro.horse.api.model.request.AgeScope;
import com.calvatro.horse.api.model.request.Sort;
import com.calvatro.horse.api.model.request.UserProfileEnumMapping;
import com.calvatro.horse.api.model.request.UserSearchCondition;
import com.calvatro.horse.api.model.request.UserSearchRequest;
import com.calvatro.horse.api.model.request.UserTransaction;
import com.calvatro.horse.api.model.request.UserTransactionCount;
import com.calvatro.horse.api.model.response.UserSearchResponse;
import com.calvatro.horse.api.search.impl.UserSearchServiceImpl;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.es.EsNode;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index and search jobs against a real Elasticsearch node (stubs' EsNode on the port of
 * admin_url, conf/config/es.properties). Profiles 1 and 2 belong to company 7, profile 3 (a copy of
 * 1) to company 8; the search reads the alias user_alias.
 */
public class UserSearchJobsTest {
    /**
     * The port of this URL is where the node starts, so the node and the services under test meet
     * on it.
     */
    static final String URL = LocalConfigUtil.get("admin_url");
    /**
     * Profile 1: each value differs from profile 2's, so every condition kind selects just one of
     * them. Its trade time falls after 2024-01-01 and its counts are nonzero.
     */
    static final String U1 = "{\"id\":\"1_7\",\"user_id\":1,\"company_id\":7,\"guid\":\"g1\",\"mobile\":\"13800000001\","
            + "\"email\":\"a@x.com\",\"qq\":\"111\",\"weibo\":\"wb1\",\"weixin\":\"wx1\",\"age\":25,\"age_level\":2,\"gender\":0,"
            + "\"user_type\":0,\"user_level\":1,\"terminal_source\":1,\"user_life_cycle\":0,\"pay_type\":0,\"purchase_level\":\"2\","
            + "\"area_name_search\":\"zhejiang hangzhou\",\"category_label\":\"phone laptop\",\"brand_label\":\"huawei\","
            + "\"recent_trade_time\":\"2024-03-01 10:00:00\",\"rec_one_mon_tra_cou\":1,\"rec_thr_mon_tra_cou\":3,"
            + "\"rec_six_mon_tra_cou\":6,\"rec_one_year_tra_cou\":12,\"total_tra_cou\":20,\"rec_one_mon_tra_mon\":100.0,"
            + "\"total_tra_mon\":2000.0,\"total_tra_mon_round\":2000,\"rec_one_mon_avg_mon\":100.0}";
    /**
     * Profile 2: zero counts and amounts, and a trade time before 2024-01-01.
     */
    static final String U2 = "{\"id\":\"2_7\",\"user_id\":2,\"company_id\":7,\"guid\":\"g2\",\"mobile\":\"13800000002\","
            + "\"email\":\"b@x.com\",\"qq\":\"222\",\"weibo\":\"wb2\",\"weixin\":\"wx2\",\"age\":40,\"age_level\":3,\"gender\":1,"
            + "\"user_type\":1,\"user_level\":2,\"terminal_source\":2,\"user_life_cycle\":1,\"pay_type\":1,\"purchase_level\":\"1\","
            + "\"area_name_search\":\"jiangsu nanjing\",\"category_label\":\"book\",\"brand_label\":\"xiaomi\","
            + "\"recent_trade_time\":\"2023-01-01 10:00:00\",\"rec_one_mon_tra_cou\":0,\"rec_thr_mon_tra_cou\":0,"
            + "\"rec_six_mon_tra_cou\":0,\"rec_one_year_tra_cou\":0,\"total_tra_cou\":0,\"rec_one_mon_tra_mon\":0.0,"
            + "\"total_tra_mon\":0.0,\"total_tra_mon_round\":0,\"rec_one_mon_avg_mon\":0.0}";

    /**
     * Static so one node serves every test; set in startNodeAndIndexProfiles.
     */
    static Node node;
    static Path home;
    static RestClient rest;
    static String mapping;
    /**
     * Dated name of the "search" environment's index, kept so the index test can check that it
     * survives.
     */
    static String searchIndex;
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own service.
     */
    final UserSearchService service = new UserSearchServiceImpl();

    @BeforeClass
    public static void startNodeAndIndexProfiles() throws Exception {
        // Data directory of the node, removed again in stopNode.
        home = Files.createTempDirectory("es-test");
        int port = URI.create(URL).getPort();
        node = EsNode.start(port, home.toString());
        // Raw client for posting documents and reading _cat output, apart from ESRestService.
        rest = RestClient.builder(new HttpHost("127.0.0.1", port)).build();
        // The mapping is kept because the index test creates its own indices with it.
        mapping = new String(UserSearchJobsTest.class.getResourceAsStream("/user_profile_mapping.json").readAllBytes(), UTF_8);
        UserProfileIndexService index = new UserProfileIndexService(URL, "search");
        index.createIndex(mapping);
        searchIndex = index.getIndexName();
        // The search reads user_alias, so the alias must point at the index before any search test
        // runs.
        ESRestService.updateAlias(URL, searchIndex, "user_alias");
        // The replace turns U1's id, user_id and company_id into profile 3 of company 8. If the
        // target text ever stops matching U1, a second copy of profile 1 is posted and the counts
        // change.
        for (String doc : List.of(U1, U2, U1.replace("\"1_7\",\"user_id\":1,\"company_id\":7", "\"3_8\",\"user_id\":3,\"company_id\":8"))) {
            // The path has no document id, so each POST adds a new document. refresh=true makes it
            // searchable at once, and the type user matches the mapping's type.
            Request put = new Request("POST", "/" + searchIndex + "/user?refresh=true");
            put.setJsonEntity(doc);
            rest.performRequest(put);
        }
    }

    @AfterClass
    public static void stopNode() throws Exception {
        // Nothing to stop if setup failed before the client was built.
        if (rest == null) {
            return;
        }
        rest.close();
        node.close();
        // Fails the run if the node has not closed within 30 seconds.
        assertTrue(node.awaitClose(30, TimeUnit.SECONDS));
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order deletes files before the directories that contain them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Returns the nonblank lines of a _cat reply trimmed and sorted, so comparisons do not depend
     * on reply order. With h=index, each line is one index name.
     */
    static List<String> cat(String path) throws Exception {
        String body = EntityUtils.toString(rest.performRequest(new Request("GET", path)).getEntity());
        return Arrays.stream(body.split("\n")).map(String::trim).filter(s -> !s.isEmpty()).sorted().collect(Collectors.toList());
    }

    @Test
    public void indexServiceRebuildsDatedIndexBehindEnvAlias() throws Exception {
        // A stale index of environment "it". The alias points at it first, so the rebuild must
        // move the alias off it.
        String old = "user_profile_it_2000-01-01_00-00-00";
        ESRestService.createIndex(URL, old, mapping);
        ESRestService.updateAlias(URL, old, "user_profile_it");

        // The order matters: closeAndDeleteOldIndex keeps whatever the alias points at, so calling
        // it before updateAlias would keep the old index.
        UserProfileIndexService service = new UserProfileIndexService(URL, "it");
        service.createIndex(mapping);
        service.updateAlias();
        service.closeAndDeleteOldIndex();

        // The name is the alias plus the creation date and time to the second.
        assertTrue(service.getIndexName().matches("user_profile_it_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertEquals(List.of(service.getIndexName()), cat("/_cat/aliases/user_profile_it?h=index"));
        // the old index of env "it" is gone; env "search"'s index is left alone
        assertEquals(List.of(service.getIndexName(), searchIndex), cat("/_cat/indices/user_profile_*?h=index"));
    }

    @Test
    public void searchReturnsTheCompanysProfiles() throws Exception {
        // Company 7 owns two of the three profiles.
        UserSearchResponse response = service.search(request(7L));
        assertEquals(2, response.getTotalHit());
        UserProfileDTO u1 = response.getUserProfileDTOList().stream().filter(d -> d.getUserId() == 1L).findFirst().get();
        assertEquals("g1", u1.getGu());
        assertEquals("13800000001", u1.getPhone());
        assertEquals(Long.valueOf(7), u1.getCompanyId());
        // The stored trade time string is read back as a Date.
        assertEquals(DateUtil.getDate("2024-03-01 10:00:00", "yyyy-MM-dd HH:mm:ss"), u1.getRecentTradeTime());
        assertEquals(Integer.valueOf(20), u1.getTotalTraCou());
        assertEquals(2000.0, u1.getTotalTraMon(), 0);
    }

    @Test
    public void countAndValidation() throws Exception {
        assertEquals(Long.valueOf(2), service.count(request(7L)));
        assertEquals(Long.valueOf(1), service.count(request(8L)));
        assertEquals(Long.valueOf(3), service.count(request(null)));
        // A null request gives a null count and a null profile list, not an exception.
        assertNull(service.count(null));
        assertNull(service.search(null).getUserProfileDTOList());
        assertFalse(SearchRequestValidator.validate(null));
        assertTrue(SearchRequestValidator.validate(request(7L)));
    }

    @Test
    public void eachConditionKindSelectsItsProfiles() throws Exception {
        // Each call searches company 7 with a single condition group, so profile 3 never appears.
        // The ids come back sorted by user_id ascending.
        finds("user id", c -> c.setUserIdList(List.of(1L)), 1L);
        finds("area", c -> c.setArea(List.of("hangzhou")), 1L);
        finds("gu", c -> c.setGuList(List.of("g1")), 1L);
        finds("phone", c -> c.setPhoneList(List.of("13800000001")), 1L);
        finds("weixin", c -> c.setWeixinList(List.of("wx1")), 1L);
        finds("qq", c -> c.setQqList(List.of("111")), 1L);
        finds("weibo", c -> c.setWeiboList(List.of("wb1")), 1L);
        finds("email", c -> c.setEmailList(List.of("a@x.com")), 1L);
        finds("gender", c -> c.setGender(List.of(1)), 2L);
        finds("member type", c -> c.setMemberTypeList(List.of(0)), 1L);
        finds("member level", c -> c.setMemberLevelList(List.of(2)), 2L);
        finds("age level", c -> c.setAgeLevelList(List.of(2)), 1L);
        finds("terminal", c -> c.setTerminalSourceList(List.of(1)), 1L);
        finds("life cycle", c -> c.setLifeCycleList(List.of(1)), 2L);
        finds("category", c -> c.setFavoriteCategoryList(List.of("laptop")), 1L);
        finds("brand", c -> c.setFavoriteBrandList(List.of("xiaomi")), 2L);
        finds("pay type", c -> c.setPayTypeList(List.of(0)), 1L);
        finds("purchase level", c -> c.setUserPurchaseLevelList(List.of("2")), 1L);
        // Two values in one list select either profile.
        finds("any of several values", c -> c.setGuList(List.of("g1", "g2")), 1L, 2L);
        finds("age range", c -> c.setAgeList(List.of(make(new AgeScope(), a -> a.setStartAge(30)))), 2L);
        // each scope reads its own count field: profile 1 has 1, 3, 6, 12 and 20 orders
        int[][] scopeCount = {{0, 1}, {1, 3}, {2, 6}, {3, 12}, {4, 20}, {9, 1}};
        // Setting the minimum and maximum to the same number pins the exact count. Only profile 1
        // has that count under its scope.
        for (int[] sc : scopeCount) {
            finds("scope " + sc[0], c -> c.setUserTransaction(make(new UserTransaction(), t -> {
                t.setScope(sc[0]);
                t.setTransactionCountMin(sc[1]);
                t.setTransactionCountMax(sc[1]);
            })), 1L);
        }
        finds("amount", c -> c.setUserTransaction(make(new UserTransaction(), t -> {
            t.setScope(UserProfileEnumMapping.USER_ORDER_SCOPE_TOTAL.key());
            t.setTransactionMoneyMin(1500.0);
        })), 1L);
        // Profile 1's average of 100 is above 50, so only profile 2 (average 0) remains.
        finds("average", c -> c.setUserTransaction(make(new UserTransaction(), t -> t.setAvgMoneyMax(50.0))), 2L);
        // The threshold 2024-01-01 lies between the two trade times. gte selects profile 1 and lte
        // selects profile 2.
        finds("recent trade after", c -> c.setUserTransactionCount(recent("gte")), 1L);
        finds("recent trade before", c -> c.setUserTransactionCount(recent("lte")), 2L);
        finds("other compare type", c -> c.setUserTransactionCount(recent("gt")), 1L, 2L);
        finds("trade count field", c -> c.setUserTransactionCount(make(new UserTransactionCount(), t -> {
            t.setRecentTradeCountField("total_tra_cou");
            t.setRecentTradeCount(5L);
            t.setRecentTradeCountCompareType("gte");
        })), 1L);
        // Profile 2's rounded total of 0 is at most 100; profile 1's 2000 is not.
        finds("rounded amount field", c -> c.setUserTransactionCount(make(new UserTransactionCount(), t -> {
            t.setRecentTradeMoneyRoundField("total_tra_mon_round");
            t.setRecentTradeMoneyRound(100L);
            t.setRecentTradeMoneyRoundCompareType("lte");
        })), 2L);
    }

    @Test
    public void mustShouldAndExcludeCombineGroups() throws Exception {
        UserSearchRequest request = request(7L);
        // Two groups in the default mode: a profile matching either group is returned. The request
        // is then mutated step by step, so each assertion depends on the settings before it.
        request.setUserSearchConditionList(List.of(cond(c -> c.setGuList(List.of("g1"))), cond(c -> c.setGuList(List.of("g2")))));
        assertEquals(List.of(1L, 2L), ids(request, "age", "asc"));
        request.setMustShould("must");
        // No profile has both guids, so requiring both groups returns nothing.
        assertEquals(List.of(), ids(request, "age", "asc"));
        request.setMustShould("should");
        request.setMustUserSearchConditionList(List.of(cond(c -> c.setGuList(List.of("g2")))));
        // The must group narrows the should groups' matches to profile 2.
        assertEquals(List.of(2L), ids(request, "age", "asc"));
        request.setMustUserSearchConditionList(List.of());
        request.setExcludeUserSearchConditionList(List.of(cond(c -> c.setGuList(List.of("g2")))));
        // The empty must list no longer restricts, and the exclude group removes profile 2.
        assertEquals(List.of(1L), ids(request, "age", "asc"));
    }

    @Test
    public void sortPagingShareAndGroups() throws Exception {
        assertEquals(List.of(2L, 1L), ids(request(7L), "age", "desc"));
        assertEquals(List.of(1L, 2L), ids(request(7L), "age", "asc"));
        UserSearchRequest page = request(7L);
        // Ascending by age, skipping one and taking one leaves the older profile 2.
        page.setStart(1L);
        page.setCount(1L);
        assertEquals(List.of(2L), ids(page, "age", "asc"));
        UserSearchRequest half = request(null);
        // 50 percent of 3 hits returned 1 profile.
        half.setCountPercent(50L);
        assertEquals(1, service.search(half).getUserProfileDTOList().size());
        UserSearchRequest all = request(null);
        all.setCount(1L);
        // searchAllHits overrides count 1 and returns all three profiles.
        all.setSearchAllHits(true);
        assertEquals(3, service.search(all).getUserProfileDTOList().size());
        UserSearchRequest grouped = request(7L);
        grouped.setGroupByField("age_level");
        assertTrue(service.search(grouped).getAggregations().get("statistics").toString().contains("doc_count"));
    }

    /**
     * Sets only the company; null leaves it open.
     */
    private static UserSearchRequest request(Long companyId) {
        UserSearchRequest request = new UserSearchRequest();
        request.setCompanyId(companyId);
        return request;
    }

    private static UserSearchCondition cond(Consumer<UserSearchCondition> set) {
        return make(new UserSearchCondition(), set);
    }

    /**
     * Applies the setter lambda to the bean and returns that same bean, so beans can be built
     * inline.
     */
    private static <T> T make(T bean, Consumer<T> set) {
        set.accept(bean);
        return bean;
    }

    /**
     * The fixed time 2024-01-01 00:00:00 separates profile 2's trade time from profile 1's.
     */
    private static UserTransactionCount recent(String compare) {
        return make(new UserTransactionCount(), t -> {
            t.setRecentTradeTime("2024-01-01 00:00:00");
            t.setRecentTradeTimeCompareType(compare);
        });
    }

    /**
     * Replaces any earlier sort list with this single sort. The ids keep reply order, so the
     * expected lists check order too.
     */
    private List<Long> ids(UserSearchRequest request, String field, String order) throws Exception {
        Sort sort = new Sort();
        sort.setField(field);
        sort.setSortType(order);
        request.setSortList(List.of(sort));
        return service.search(request).getUserProfileDTOList().stream().map(UserProfileDTO::getUserId).collect(Collectors.toList());
    }

    /**
     * kind labels the assertion, so a failure names the condition kind.
     */
    private void finds(String kind, Consumer<UserSearchCondition> set, Long... expected) throws Exception {
        UserSearchRequest request = request(7L);
        request.addSearchCondition(cond(set));
        assertEquals(kind, Arrays.asList(expected), ids(request, "user_id", "asc"));
    }
}
