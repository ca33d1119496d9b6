/*
 * Stores merchant product daily rows through MyBatis with single and batch inserts, an update, two
 * single-row lookups, and a delete bounded by start and end dates and a time value. The batch
 * insert binds its list as mps.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.merchant.MerchantProductDaily;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MerchantProductDailyMapper {

    /**
     * Takes its keys as separate parameters (id, merchant, channel code and a dataDt string),
     * while getBIMerchangProductDaily reads its keys from an entity.
     */
    MerchantProductDaily getBIMerchangProductDaily2(@Param("id") Long id, @Param("merchantId") Long merchantId, @Param("channelCode")String  channelCode, @Param("dataDt") String dataDt);
    /**
     * 插入数据
     *
     * @param merchantProductDaily
     */
    void insertBIMerchantProductDaily(MerchantProductDaily merchantProductDaily);

    /**
     * 批量插入数据
     */
    void batchInsertBIMerchantProductDaily(@Param("mps") List<MerchantProductDaily> merchantProductDaily);

    /**
     * 更新数据
     *
     * @param merchantProductDaily
     */
    void updateBIMerchantProductDaily(MerchantProductDaily merchantProductDaily);

    /**
     * 获取商家商品日表数据
     *
     * @param merchantProductDaily
     * @return
     */
    MerchantProductDaily getBIMerchangProductDaily(MerchantProductDaily merchantProductDaily);


    /**
     * 删除历史数据
     *
     * @param startDt
     * @param endDt
     * @param time
     */
    void deleteData(@Param("startDt") String startDt, @Param("endDt") String endDt, @Param("time") Long time);
}
