/*
 * Builds Elasticsearch query bodies from user-profile search requests, runs them over REST and
 * maps the hits back to profile DTOs. search and count both validate the request, then call
 * doSearch, which serializes the request through handle and parses the JSON reply with the shared
 * Gson instance. handle turns the three condition lists into bool clauses through buildSearchBody,
 * and buildSearchBody turns each condition into one element through buildSearchElement. search may
 * run the query twice, first to learn the total hit count and then with a size derived from it.
 * convert copies each hit's _source into a UserProfileDTO.
 */
package com.calvatro.horse.api.search.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.api.common.DateUtil;
import com.calvatro.horse.api.common.SearchException;
import com.calvatro.horse.api.model.UserProfileDTO;
import com.calvatro.horse.api.model.original.EsMapping;
import com.calvatro.horse.api.model.original.SearchBody;
import com.calvatro.horse.api.model.original.SearchBodyCollection;
import com.calvatro.horse.api.model.original.SearchElement;
import com.calvatro.horse.api.model.original.SearchRangeItem;
import com.calvatro.horse.api.model.original.SecondaryHits;
import com.calvatro.horse.api.model.original.UserProfileMapping;
import com.calvatro.horse.api.model.original.UserProfilePO;
import com.calvatro.horse.api.model.original.UserResponse;
import com.calvatro.horse.api.model.request.AgeScope;
import com.calvatro.horse.api.model.request.SparkESRequest;
import com.calvatro.horse.api.model.request.UserSearchCondition;
import com.calvatro.horse.api.model.request.UserSearchRequest;
import com.calvatro.horse.api.model.request.UserTransaction;
import com.calvatro.horse.api.model.request.UserTransactionCount;
import com.calvatro.horse.api.model.response.UserSearchResponse;
import com.calvatro.horse.api.search.ESRestService;
import com.calvatro.horse.api.search.SearchRequestValidator;
import com.calvatro.horse.api.search.UserSearchService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; the only instance field is the Gson used both to write query bodies
 * and to read responses.
 */
public class UserSearchServiceImpl implements UserSearchService {

    static Logger logger = LoggerFactory.getLogger(UserSearchServiceImpl.class);

    /**
     * The date pattern applies in both directions, to Date values written into query bodies and to
     * Date fields parsed from responses, and expects a numeric zone offset such as +08:00.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

    /**
     * 搜索用户画像
     */
    @Override
    public UserSearchResponse search(UserSearchRequest searchRequest) throws SearchException {
        // Timing starts before validation, but costTime is only set on the success path, so a
        // request that fails validation returns without it.
        Date startTime = new Date();

        UserSearchResponse searchResponse = new UserSearchResponse();
        // The index name and type are read back through getters in doSearch and sent with every
        // query this method makes.
        SparkESRequest sparkESRequest = new SparkESRequest("user_alias", "user");

        // 校验
        if (!SearchRequestValidator.validate(searchRequest)) {
            // A request that fails validation yields an empty response object, not an exception,
            // and no query is sent.
            return searchResponse;
        }

        try {
            // The first query uses whatever count the caller set; when a percentage or all hits is
            // requested, it only serves to learn the total hit count.
            UserResponse userResponse = doSearch(searchRequest, sparkESRequest);
            // 按比例
            if (searchRequest.getCountPercent() != null) {
                // The percentage is applied to the total and multiplied before dividing by 100,
                // e.g. a total of 2000 with countPercent 25 gives 2000*25/100 = 500 as the new
                // size for the second query. The caller's request object is changed by this.
                searchRequest.setCount(userResponse.getHits().getTotal().getValue()
                        * searchRequest.getCountPercent() / 100);
                userResponse = doSearch(searchRequest, sparkESRequest);
            }
            // 搜索所有记录
            else if (searchRequest.isSearchAllHits()) {
                // The size becomes the full total reported by the first query, so the second query
                // asks for every matching document in one page.
                searchRequest.setCount(userResponse.getHits().getTotal().getValue());
                userResponse = doSearch(searchRequest, sparkESRequest);
            }
            // 转换response
            convert(searchResponse, userResponse);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The original exception is logged, then kept as the cause of the SearchException so
            // callers can inspect it.
            throw (SearchException) new SearchException().initCause(e);
        }

        Date endTime = new Date();
        // Elapsed wall-clock milliseconds, covering both queries when a second one runs.
        searchResponse.costTime = endTime.getTime() - startTime.getTime();

        return searchResponse;
    }

    /**
     * 统计符合条件的用户画像数量
     */
    @Override
    public Long count(UserSearchRequest searchRequest) throws SearchException {
        Long result = null;

        SparkESRequest sparkESRequest = new SparkESRequest("user_alias", "user");

        // 校验
        if (!SearchRequestValidator.validate(searchRequest)) {
            // Returns null when validation fails, so callers cannot tell that case from a
            // missing count.
            return result;
        }

        // Size 0 makes the query return only the total, not documents. This overwrites the count
        // on the caller's request object.
        searchRequest.setCount(0L);
        try {
            UserResponse userResponse = doSearch(searchRequest, sparkESRequest);
            // The total hits value comes from the same response shape that search reads, so counts
            // agree with search totals for the same conditions.
            result = userResponse.getHits().getTotal().getValue();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw (SearchException) new SearchException().initCause(e);
        }

        return result;
    }

    /**
     * Builds the body, reads connection settings from local configuration on every call, sends the
     * query and parses the raw JSON into UserResponse. Any failure propagates to the caller, which
     * wraps it in SearchException.
     */
    private UserResponse doSearch(UserSearchRequest searchRequest,
                                  SparkESRequest sparkESRequest) throws Exception{
        // search body
        String jsonString = handle(searchRequest);

        // 调用搜索请求
        String admin_url = LocalConfigUtil.get("admin_url");
        // The username falls back to a built-in default, but credentials are only used when a
        // password is configured.
        String clusterUsername = LocalConfigUtil.get("cluster.username", "elastic");
        String clusterPassword = LocalConfigUtil.get("cluster.password");

        // 指定用户名密码
        if(StringUtils.isNotBlank(clusterPassword)) {
            String secure = clusterUsername + ":" + clusterPassword;
            String newPrefixURI = "http://" + secure + "@";
            admin_url = admin_url.replace("http://", newPrefixURI);
        }

        // The request is sent to the index and type held by the SparkESRequest built in the
        // calling method.
        String result = ESRestService.search(admin_url, sparkESRequest.getIndexName(),
                sparkESRequest.getIndexType(), jsonString);

        // Parsing relies on the response matching UserResponse's shape; hits.total.value is read
        // later without null checks.
        return gson.fromJson(result, UserResponse.class);
    }

    /**
     * Fills the given response in place with the total, the aggregations as returned, and one DTO
     * per hit in hit order.
     */
    private void convert(UserSearchResponse searchResponse, UserResponse userResponse) {
        List<UserProfileDTO> userProfileDTOList = new ArrayList<>();

        // The total is the number of matching documents, not the number of hits returned on this
        // page.
        searchResponse.setTotalHit(userResponse.getHits().getTotal().getValue());
        searchResponse.setAggregations(userResponse.getAggregations());

        for (SecondaryHits<UserProfilePO> hit : userResponse.getHits().getHits()) {
            UserProfileDTO userProfileDTO = new UserProfileDTO();
            // Each field is copied from the hit's _source; several names change on the way, e.g.
            // mobile becomes phone.
            userProfileDTO.setId(hit.get_source().getId());
            userProfileDTO.setUserId(hit.get_source().getUser_id());
            userProfileDTO.setCompanyId(hit.get_source().getCompany_id());
            userProfileDTO.setPhone(hit.get_source().getMobile());
            userProfileDTO.setWeixin(hit.get_source().getWeixin());
            userProfileDTO.setQq(hit.get_source().getQq());
            userProfileDTO.setWeibo(hit.get_source().getWeibo());
            userProfileDTO.setEmail(hit.get_source().getEmail());
            userProfileDTO.setGu(hit.get_source().getGuid());
            userProfileDTO.setGender(hit.get_source().getGender());
            userProfileDTO.setAge(hit.get_source().getAge());
            userProfileDTO.setAgeLevel(hit.get_source().getAge_level());
            userProfileDTO.setUserLevel(hit.get_source().getUser_level());
            userProfileDTO.setUserType(hit.get_source().getUser_type());
            userProfileDTO.setCity(hit.get_source().getCity());
            userProfileDTO.setProvince(hit.get_source().getProvince());
            userProfileDTO.setAreaNameSearch(hit.get_source().getArea_name_search());
            userProfileDTO.setUserProfession(hit.get_source().getUser_profession());
            userProfileDTO.setUserIdentity(hit.get_source().getUser_identity());
            userProfileDTO.setUserLifeCycle(hit.get_source().getUser_life_cycle());
            userProfileDTO.setIsActive(hit.get_source().getIs_active());
            userProfileDTO.setIsSilence(hit.get_source().getIs_silence());
            userProfileDTO.setPayType(hit.get_source().getPay_type());
            userProfileDTO.setTerminalSource(hit.get_source().getTerminal_source());
            // Converts the purchase level to its string form, and Objects.toString with a null
            // default keeps a missing level as null rather than the text "null".
            userProfileDTO.setPurchaseLevel(Objects.toString(hit.get_source().getPurchase_level(), null));
            // Recent trade time is left unset when absent or when it holds the all-zero
            // placeholder, so only real timestamps reach DateUtil for parsing.
            if (hit.get_source().getRecent_trade_time() != null && !"0000-00-00 00:00:00".equals(hit.get_source().getRecent_trade_time())) {
                userProfileDTO.setRecentTradeTime(DateUtil.getDate(hit.get_source().getRecent_trade_time(), DateUtil.DateTimeFormatString));
            }
            userProfileDTO.setRecOneMonTraCou(hit.get_source().getRec_one_mon_tra_cou());
            userProfileDTO.setRecOneMonTraMon(hit.get_source().getRec_one_mon_tra_mon());
            userProfileDTO.setRecOneMonAvgMon(hit.get_source().getRec_one_mon_avg_mon());
            userProfileDTO.setRecThrMonTraCou(hit.get_source().getRec_thr_mon_tra_cou());
            userProfileDTO.setRecThrMonTraMon(hit.get_source().getRec_thr_mon_tra_mon());
            userProfileDTO.setRecThrMonAvgMon(hit.get_source().getRec_thr_mon_avg_mon());
            userProfileDTO.setRecSixMonTraCou(hit.get_source().getRec_six_mon_tra_cou());
            userProfileDTO.setRecSixMonTraMon(hit.get_source().getRec_six_mon_tra_mon());
            userProfileDTO.setRecSixMonAvgMon(hit.get_source().getRec_six_mon_avg_mon());
            userProfileDTO.setRecOneYearTraCou(hit.get_source().getRec_one_year_tra_cou());
            userProfileDTO.setRecOneYearTraMon(hit.get_source().getRec_one_year_tra_mon());
            userProfileDTO.setRecOneYearAvgMon(hit.get_source().getRec_one_year_avg_mon());
            userProfileDTO.setTotalTraCou(hit.get_source().getTotal_tra_cou());
            userProfileDTO.setTotalTraMon(hit.get_source().getTotal_tra_mon());
            userProfileDTO.setTotalAvgMon(hit.get_source().getTotal_avg_mon());
            userProfileDTO.setCategoryLabel(hit.get_source().getCategory_label());
            userProfileDTO.setBrandLabel(hit.get_source().getBrand_label());
            userProfileDTO.setOtherLabel(hit.get_source().getOther_label());

            userProfileDTOList.add(userProfileDTO);
        }
        // The list is set even when there are no hits, so callers get an empty list rather than
        // null.
        searchResponse.setUserProfileDTOList(userProfileDTOList);
    }

    // 输出json
    private String handle(UserSearchRequest searchRequest) {
        // Assembles the query as a SearchBodyCollection and serializes it with the shared Gson;
        // each part is only added when the request supplies it.
        SearchBodyCollection searchBodyCollection = new SearchBodyCollection();

        // The company filter is added as a match on company_id ahead of all other conditions.
        if (searchRequest.getCompanyId() != null) {
            searchBodyCollection.match("company_id", searchRequest.getCompanyId());
        }

        // should must 查询条件
        if (CollectionUtils.isNotEmpty(searchRequest.getUserSearchConditionList())) {
            // The general condition list goes under the clause the request names itself in
            // mustShould, while the next two lists always use must and must_not.
            buildSearchBody(searchBodyCollection, searchRequest.getMustShould(),
                    searchRequest.getUserSearchConditionList());
        }

        // must 查询条件
        if (CollectionUtils.isNotEmpty(searchRequest.getMustUserSearchConditionList())) {
            // Each call to buildSearchBody adds a separate bool body, so up to three bool bodies
            // can appear in one query.
            buildSearchBody(searchBodyCollection, EsMapping.MUST.get(),
                    searchRequest.getMustUserSearchConditionList());
        }

        // must not 查询条件
        if (CollectionUtils.isNotEmpty(searchRequest.getExcludeUserSearchConditionList())) {
            buildSearchBody(searchBodyCollection, EsMapping.MUST_NOT.get(),
                    searchRequest.getExcludeUserSearchConditionList());
        }

        // group & group order
        if (searchRequest.getGroupByField() != null) {
            // A dotted field is treated as nested, and the path is the part before the first dot,
            // e.g. "orders.amount" gives the path "orders", and "a.b.c" gives "a".
            if (searchRequest.getGroupByField().contains(".")) {
                searchBodyCollection.groupByNested(searchRequest.getGroupByField(),
                        searchRequest.getGroupByField().substring(0, searchRequest.getGroupByField().indexOf(".")),
                        searchRequest.getGroupSortType());
            } else {
                searchBodyCollection.groupBy(searchRequest.getGroupByField(), searchRequest.getGroupSortType());
            }
        }

        // date distribution
        if (searchRequest.getDateAggs() != null) {
            // Date aggregation settings are passed through as given.
            searchBodyCollection.groupByDate(searchRequest.getDateAggs());
        }

        // sort
        if (CollectionUtils.isNotEmpty(searchRequest.getSortList())) {
            searchBodyCollection.sort(searchRequest.getSortList());
        }

        // from & size
        if (searchRequest.getStart() != null) {
            // from and size are only written when set; count forces size to 0 here, and search may
            // have replaced the size before its second query.
            searchBodyCollection.setFrom(searchRequest.getStart());
        }
        if (searchRequest.getCount() != null) {
            searchBodyCollection.setSize(searchRequest.getCount());
        }

        // The serialized collection is the exact body sent by doSearch.
        return gson.toJson(searchBodyCollection);
    }

    /**
     * Collects every condition of one list into a single SearchBody under the given clause name,
     * then adds that body to the collection.
     */
    private void buildSearchBody(SearchBodyCollection searchBodyCollection, String mustShouldMustnot,
                                 List<UserSearchCondition> userSearchConditionList) {
        // This guard repeats the caller's check, so an empty or null list adds no bool body.
        if (CollectionUtils.isNotEmpty(userSearchConditionList)) {
            SearchBody searchBody = new SearchBody();
            for (UserSearchCondition userSearchCondition : userSearchConditionList) {
                SearchElement element = buildSearchElement(userSearchCondition);
                // Each condition becomes its own element under the same clause, so with should
                // they are alternatives, and with must each must hold.
                searchBody.addElement(mustShouldMustnot, element);
            }
            // The bool body is attached once, after all elements are added.
            searchBodyCollection.bool(searchBody);
        }
    }

    /**
     * Turns one condition into a SearchElement, adding one condition per non-empty list and then
     * one range condition holding all collected ranges.
     */
    private SearchElement buildSearchElement(UserSearchCondition userSearchCondition) {
        SearchElement element = new SearchElement();

        // User ids, area, favourite categories and favourite brands use the MATCH mapping; every
        // other list uses TERM.
        if (CollectionUtils.isNotEmpty(userSearchCondition.getUserIdList())) {
            element.addCondition(EsMapping.MATCH.get(), UserProfileMapping.user_id.get(),
                    userSearchCondition.getUserIdList());
        }

        //模糊搜索地址
        if (CollectionUtils.isNotEmpty(userSearchCondition.getArea())) {
            element.addCondition(EsMapping.MATCH.get(), UserProfileMapping.area_name_search.get(),
                    userSearchCondition.getArea());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getGuList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.gu.get(),
                    userSearchCondition.getGuList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getPhoneList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.phone.get(),
                    userSearchCondition.getPhoneList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getWeixinList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.weixin.get(),
                    userSearchCondition.getWeixinList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getQqList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.qq.get(),
                    userSearchCondition.getQqList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getWeiboList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.weibo.get(),
                    userSearchCondition.getWeiboList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getEmailList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.email.get(),
                    userSearchCondition.getEmailList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getGender())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.gender.get(),
                    userSearchCondition.getGender());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getMemberTypeList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.user_type.get(),
                    userSearchCondition.getMemberTypeList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getMemberLevelList())) {
            // The member level list filters the level_code field, and the member type list filters
            // user_type.
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.level_code.get(),
                    userSearchCondition.getMemberLevelList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getAgeLevelList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.age_level.get(),
                    userSearchCondition.getAgeLevelList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getTerminalSourceList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.terminal_source.get(),
                    userSearchCondition.getTerminalSourceList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getLifeCycleList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.user_lifeCycle.get(),
                    userSearchCondition.getLifeCycleList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getFavoriteCategoryList())) {
            element.addCondition(EsMapping.MATCH.get(), UserProfileMapping.category_label.get(),
                    userSearchCondition.getFavoriteCategoryList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getFavoriteBrandList())) {
            element.addCondition(EsMapping.MATCH.get(), UserProfileMapping.brand_label.get(),
                    userSearchCondition.getFavoriteBrandList());
        }

        /* 付款方式 */
        if (CollectionUtils.isNotEmpty(userSearchCondition.getPayTypeList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.pay_type.get(),
                    userSearchCondition.getPayTypeList());
        }

        if (CollectionUtils.isNotEmpty(userSearchCondition.getUserPurchaseLevelList())) {
            element.addCondition(EsMapping.TERM.get(), UserProfileMapping.purchase_level.get(),
                    userSearchCondition.getUserPurchaseLevelList());
        }

        /// range field ///
        List<SearchRangeItem> searchRangeItemList = new ArrayList<>();
        // Range items are collected first so that age, transaction and recent-trade limits end up
        // in a single range condition.
        if (CollectionUtils.isNotEmpty(userSearchCondition.getAgeList())) {
            // Only the first age scope is used; any further scopes in the list are ignored.
            AgeScope ageScope = userSearchCondition.getAgeList().get(0);
            searchRangeItemList.add(new SearchRangeItem("age", ageScope.getStartAge(), ageScope.getEndAge()));
        }

        UserTransaction userTransaction = userSearchCondition.getUserTransaction();
        // A transaction block without a scope adds no ranges, even if its limits are set.
        if (userTransaction != null && userTransaction.getScope() != null) {
            String traCouKey, traMonKey, avgMonKey;
            // The scope picks which group of stored fields the count, money and average limits
            // apply to: 0 one month, 1 three months, 2 six months, 3 one year, 4 all time.
            switch (userTransaction.getScope()) {
                case 0: // 近一月交易
                    traCouKey = UserProfileMapping.rec_one_mon_tra_cou.get();
                    traMonKey = UserProfileMapping.rec_one_mon_tra_mon.get();
                    avgMonKey = UserProfileMapping.rec_one_mon_avg_mon.get();
                    break;
                case 1: // 近三月交易
                    traCouKey = UserProfileMapping.rec_thr_mon_tra_cou.get();
                    traMonKey = UserProfileMapping.rec_thr_mon_tra_mon.get();
                    avgMonKey = UserProfileMapping.rec_thr_mon_avg_mon.get();
                    break;
                case 2: // 近六月交易
                    traCouKey = UserProfileMapping.rec_six_mon_tra_cou.get();
                    traMonKey = UserProfileMapping.rec_six_mon_tra_mon.get();
                    avgMonKey = UserProfileMapping.rec_six_mon_avg_mon.get();
                    break;
                case 3: // 近一年交易
                    traCouKey = UserProfileMapping.rec_one_year_tra_cou.get();
                    traMonKey = UserProfileMapping.rec_one_year_tra_mon.get();
                    avgMonKey = UserProfileMapping.rec_one_year_avg_mon.get();
                    break;
                case 4: // 总共交易
                    traCouKey = UserProfileMapping.total_tra_cou.get();
                    traMonKey = UserProfileMapping.total_tra_mon.get();
                    avgMonKey = UserProfileMapping.total_avg_mon.get();
                    break;
                // Any other scope value falls back to the one-month fields, the same as scope 0.
                default:
                    traCouKey = UserProfileMapping.rec_one_mon_tra_cou.get();
                    traMonKey = UserProfileMapping.rec_one_mon_tra_mon.get();
                    avgMonKey = UserProfileMapping.rec_one_mon_avg_mon.get();
                    break;
            }
            // A range is added when at least one bound is set, so a single bound gives an
            // open-ended range, e.g. min 3 with no max keeps users with three or more transactions
            // in the chosen period.
            if (userTransaction.getTransactionCountMin() != null || userTransaction.getTransactionCountMax() != null) {
                searchRangeItemList.add(new SearchRangeItem(traCouKey, userTransaction.getTransactionCountMin(),
                        userTransaction.getTransactionCountMax()));
            }
            if (userTransaction.getTransactionMoneyMin() != null || userTransaction.getTransactionMoneyMax() != null) {
                searchRangeItemList.add(new SearchRangeItem(traMonKey, userTransaction.getTransactionMoneyMin(),
                        userTransaction.getTransactionMoneyMax()));
            }
            if (userTransaction.getAvgMoneyMin() != null || userTransaction.getAvgMoneyMax() != null) {
                searchRangeItemList.add(new SearchRangeItem(avgMonKey, userTransaction.getAvgMoneyMin(),
                        userTransaction.getAvgMoneyMax()));
            }
        }

        UserTransactionCount userTransactionCount = userSearchCondition.getUserTransactionCount();
        if (userTransactionCount != null) {
            //最近购买时间
            if (userTransactionCount.getRecentTradeTime() != null
                    && userTransactionCount.getRecentTradeTimeCompareType() != null) {
                // Only GTE or LTE are acted on: GTE fills the lower argument and LTE the upper,
                // while any other compare type adds nothing.
                if (EsMapping.GTE.get().equals(userTransactionCount.getRecentTradeTimeCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(UserProfileMapping.recent_trade_time.get(),
                            userTransactionCount.getRecentTradeTime(), null));
                } else if (EsMapping.LTE.get().equals(userTransactionCount.getRecentTradeTimeCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(UserProfileMapping.recent_trade_time.get(),
                            null, userTransactionCount.getRecentTradeTime()));
                }
            }

            //交易次数
            if (userTransactionCount.getRecentTradeCount() != null
                    && userTransactionCount.getRecentTradeCountCompareType() != null
                    && userTransactionCount.getRecentTradeCountField() != null) {
                // The field name comes from the request itself rather than from
                // UserProfileMapping, and all three values must be set for this range to be added.
                if (EsMapping.GTE.get().equals(userTransactionCount.getRecentTradeCountCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(userTransactionCount.getRecentTradeCountField(),
                            userTransactionCount.getRecentTradeCount(), null));
                } else if (EsMapping.LTE.get().equals(userTransactionCount.getRecentTradeCountCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(userTransactionCount.getRecentTradeCountField(),
                            null, userTransactionCount.getRecentTradeCount()));
                }
            }

            // 交易金额落区间
            if (userTransactionCount.getRecentTradeMoneyRound() != null
                    && userTransactionCount.getRecentTradeMoneyRoundCompareType() != null
                    && userTransactionCount.getRecentTradeMoneyRoundField() != null) {
                // Same rule as the trade count: the request supplies the field, and only GTE and
                // LTE produce a bound.
                if (EsMapping.GTE.get().equals(userTransactionCount.getRecentTradeMoneyRoundCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(userTransactionCount.getRecentTradeMoneyRoundField(),
                            userTransactionCount.getRecentTradeMoneyRound(), null));
                } else if (EsMapping.LTE.get().equals(userTransactionCount.getRecentTradeMoneyRoundCompareType())) {
                    searchRangeItemList.add(new SearchRangeItem(userTransactionCount.getRecentTradeMoneyRoundField(),
                            null, userTransactionCount.getRecentTradeMoneyRound()));
                }
            }
        }

        // No range condition is added when no range item was collected.
        if (CollectionUtils.isNotEmpty(searchRangeItemList)) {
            element.rangeCondition(searchRangeItemList);
        }

        // An element can come back with no conditions at all when every list and range in the
        // condition is empty.
        return element;
    }

}
