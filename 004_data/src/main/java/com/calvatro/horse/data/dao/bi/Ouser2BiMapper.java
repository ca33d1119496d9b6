/*
 * Writes user-service data into BI tables through MyBatis: membership levels, guide-page user rows
 * and daily user rows. One method runs a caller-built SQL string bound under the key sql. Another
 * copies organisation data into the merchant dimension, given a primitive org id bound as org_id.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.order.OrderGuidUserDaily;
import com.calvatro.horse.model.order.OrderUserDaily;
import com.calvatro.horse.model.ouser.UCMembershipLevel;

import org.apache.ibatis.annotations.Param;

public interface Ouser2BiMapper {

    /**
     * 保存会员等级信息到BI
     *
     * @param membershipLevel
     */
    void insertBiUcMembershipLevel(UCMembershipLevel membershipLevel);


    /**
     * 插入引导页面无法获取到的手机号用户
     *
     * @param orderGuidUserDaily
     */
    void insertAdsGuidUserDailyRealTime(OrderGuidUserDaily orderGuidUserDaily);


    /**
     * 保存引导页用户等级
     *
     * @param orderUserDaily
     */
    void insertAdsUserDailyRealTime(OrderUserDaily orderUserDaily);


    /**
     * 执行传入的sql,实时写入订单类型数据
     *
     * @param sql
     */
    void insertOdsOmsSoTypeRealTime(@Param("sql") String sql);

    /**
     * 抽取组织同步信息数据到商家表
     *
     * @param orgId
     */
    void insertDimMerchant(@Param("org_id") long orgId);
}
