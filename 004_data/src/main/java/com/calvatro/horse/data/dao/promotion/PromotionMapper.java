/*
 * MyBatis mapper for promotions. It finds promotion ids by product, merchant, store, company and
 * channel, and lists a company's promotions. It reads patch, cut, lottery and seckill promotion
 * items, either for a whole Order or per product within an order code. Order-based reads declare
 * throws Exception; the per-product reads declare nothing.
 */
package com.calvatro.horse.data.dao.promotion;

import com.calvatro.horse.model.order.Order;
import com.calvatro.horse.model.order.OrderPromotionItem;
import com.calvatro.horse.model.promotion.PromotionDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PromotionMapper {

    /**
     * All five filters are bound by name, and the result holds ids only, not full promotion
     * records.
     */
    public List<Long> queryPromotionIds(@Param("mpId") Long mpId, @Param("merchantId") Long merchantId,@Param("storeId") Long storeId, @Param("companyId") Long companyId, @Param("channelCode") String channelCode) throws Exception;

    public List<Long> queryPromotionIdsByStoreId(@Param("storeId") Long storeId,@Param("companyId") Long companyId) throws Exception;


    public List<PromotionDTO> queryPromotionIdsByCompanyId(@Param("companyId") Long companyId) throws Exception;

    public List<OrderPromotionItem> getPatchPromotionItemByOrder(Order order) throws Exception;

    public List<OrderPromotionItem> getCutPromotionItemByOrder(Order order) throws Exception;

    public List<OrderPromotionItem> getLotteryPromotionItemByOrder(Order order) throws Exception;

    /**
     * Returns a single Long for a company and reference theme id; with no matching row MyBatis
     * returns null, so callers unboxing it must check first.
     */
    public Long getSeckillRealPromotionId(@Param("companyId") Long companyId,@Param("refThemeId") Long refThemeId) throws Exception;

    public List<OrderPromotionItem> getPatchPromotionItemByMpId(@Param("orderCode")String orderCode,@Param("sourceCode") String sourceCode, @Param("mpId") Long mpId, @Param("companyId") Long companyId);

    public List<OrderPromotionItem> getCutPromotionItemByMpId(@Param("orderCode")String orderCode,@Param("sourceCode") String sourceCode,  @Param("mpId") Long mpId, @Param("companyId") Long companyId);

    public List<OrderPromotionItem> getLotteryPromotionItemByMpId(@Param("orderCode")String orderCode,@Param("lotteryId") Long lotteryId,  @Param("mpId") Long mpId, @Param("companyId") Long companyId);

    /**
     * The Java parameter is refId but it is bound as ref; the lottery variant takes a lotteryId
     * where patch and cut take a sourceCode string.
     */
    public List<OrderPromotionItem> getSeckillPromotionItemByMpId(@Param("orderCode")String orderCode,@Param("ref") Long refId,  @Param("mpId") Long mpId, @Param("companyId") Long companyId);

}
