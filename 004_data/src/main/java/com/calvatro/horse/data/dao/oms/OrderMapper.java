/*
 * MyBatis mapper over order data: items, promotion, coupon and share-amount items, areas, returns,
 * child orders, logistics tracks, timeout settings, real-time order aggregates and per-user daily
 * summaries. Lookups that take a whole Order or OrderReturn have its properties read by name in
 * the mapped SQL, while the others bind ids and a company id as named parameters. Most methods
 * declare throws Exception, which callers must catch or rethrow.
 */
package com.calvatro.horse.data.dao.oms;

import com.calvatro.horse.model.merchant.MerchantProductDaily;
import com.calvatro.horse.model.order.BIOrderRealTime;
import com.calvatro.horse.model.order.DoTrack;
import com.calvatro.horse.model.order.Order;
import com.calvatro.horse.model.order.OrderArea;
import com.calvatro.horse.model.order.OrderCoupon;
import com.calvatro.horse.model.order.OrderCouponItem;
import com.calvatro.horse.model.order.OrderGuidUserDaily;
import com.calvatro.horse.model.order.OrderItem;
import com.calvatro.horse.model.order.OrderPromotionItem;
import com.calvatro.horse.model.order.OrderReturn;
import com.calvatro.horse.model.order.OrderReturnItem;
import com.calvatro.horse.model.order.OrderShareAmountItem;
import com.calvatro.horse.model.order.OrderUserDaily;
import com.calvatro.horse.model.order.TimeOutConfig;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface OrderMapper {

    List<OrderItem> getOrderItemListByOrder(Order order) throws Exception;


    /**
     * Bound as startDt, endDt, maxId and pageSize; pageSize is a Long here, whereas the track list
     * below takes its size as an int.
     */
    public List<MerchantProductDaily> getMPSaleNumsByDate(@Param("startDt") String startDt, @Param("endDt")String endDt, @Param("maxId") Long maxId, @Param("pageSize")Long pageSize) throws Exception;
    List<OrderPromotionItem> getPromotionItemByOrder(Order order) throws Exception;
    List<OrderPromotionItem> getSeckillTempPromotionItemByOrder(Order order) throws Exception;

    /**
     * Product-level variants like this one take mpId and companyId instead of an Order.
     */
    List<OrderCouponItem> getCouponItemListByMpId(@Param("mpId") Long mpId, @Param("companyId") Long companyId) throws Exception;
    List<OrderCoupon> getCouponOrderListByOrder(Order order) throws Exception;

    List<OrderShareAmountItem> getOrderShareAmountItemByOrder(Order order) throws Exception;
    List<OrderShareAmountItem> getOrderShareAmountItemByMpId(@Param("mpId") Long mpId, @Param("companyId") Long companyId) throws Exception;

    public List<OrderArea> getAreaByOrder(Order order);

    public List<OrderReturnItem> getOrderReturnItemByOrderReturn(OrderReturn orderReturn);
    public List<OrderReturn> getOrderReturnByOrderReturn(OrderReturn orderReturn);

    /**
     * 获取物流跟踪记录
     *
     * @param maxId
     * @param size
     */
    public List<DoTrack> getDoTrackList(@Param("maxId") Long maxId, @Param("size") int size) throws Exception;


    /**
     * Order codes arrive as a Set, so duplicates are gone before binding; the set is bound under
     * the name orderCodes.
     */
    public List<DoTrack> getDoTrackListByOrderCode(@Param("orderCodes") Set<String> orderCodes, @Param("maxId") Long maxId) throws Exception;

    public List<TimeOutConfig> getTimeOutConfig() throws Exception;

    /**
     * 查询子订单信息
     * @param order
     */
    public List<Order> getChildrenOrderByOrder(Order order) throws Exception;

    /**
     * 获取order_code的order_item信息
     * @param orderCodeList
     * @param companyId
     */
    List<OrderItem> getOrderItemListByOrders(@Param("orderCodeList") List<String> orderCodeList, @Param("companyId") Long companyId) throws Exception;

    /**
     * Real-time aggregates for one data date and company, overall, by merchant and by store;
     * companyId is an Integer here, not the Long used elsewhere.
     */
    public List<BIOrderRealTime> getCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;
    public List<BIOrderRealTime> getMerchantCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;
    public List<BIOrderRealTime> getStoreCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;

    /**
     * Day counterparts of the three above, with the same dataDt and companyId arguments.
     */
    public List<BIOrderRealTime> getDayCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;
    public List<BIOrderRealTime> getDayMerchantCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;
    public List<BIOrderRealTime> getDayStoreCreateOrderRealtime(@Param("dataDt") String dataDt, @Param("companyId") Integer companyId) throws Exception;

    public List<OrderPromotionItem> getPromotionItemByMpId(@Param("orderCode") String orderCode,@Param("mpId") Long mpId, @Param("companyId") Long companyId);


    /**
     * The Java parameter is userId but is bound as rebateUserId, so the mapped SQL must use that
     * name; a single result means MyBatis throws on several rows.
     */
    public OrderGuidUserDaily getRebateOrderInfo(@Param("rebateUserId")String userId, @Param("today") String today, @Param("companyId") Long companyId);

    /**
     * Same shape as the rebate lookup, but bound as userId.
     */
    public OrderUserDaily getUserOrderInfo(@Param("userId") String userId, @Param("today") String today, @Param("companyId") Long companyId);

}
