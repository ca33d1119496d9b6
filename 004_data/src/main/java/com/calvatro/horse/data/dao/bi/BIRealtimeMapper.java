package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.behavior.BIBehaviorItem;
import com.calvatro.horse.model.order.BIOrderRealTime;
import com.calvatro.horse.model.ouser.UserAddMPDTO;
import com.calvatro.horse.model.sync.TableSync;

import org.apache.ibatis.annotations.Param;

public interface BIRealtimeMapper {
    /**
     * 更新浏览实时表
     *
     * @param behaviorItem
     * @throws Exception
     */
    void updateBehaviorRealTime(BIBehaviorItem behaviorItem) throws Exception;

    /**
     * 更新订单实时数据
     *
     * @param orderRealTime
     * @throws Exception
     */
    void updateOrderRealTime(BIOrderRealTime orderRealTime) throws Exception;

    /**
     * 更新ADS_TOTAL_DAILY
     *
     * @param orderRealTime
     * @throws Exception
     */
    void updateAdsTotalDaily(BIOrderRealTime orderRealTime) throws Exception;


    /**
     * 根据key获取分库同步对象
     *
     * @param key
     * @return
     * @throws Exception
     */
    TableSync getTableSyncByKey(@Param("key") String key) throws Exception;

    /**
     * 根据id更新分库同步表
     *
     * @param tableSync
     * @return
     * @throws Exception
     */
    int updateById(TableSync tableSync) throws Exception;

    /**
     * 用户加购商品统计
     *
     * @param userAddMPDTO
     * @throws Exception
     */
    void insertUserAddCartMP(UserAddMPDTO userAddMPDTO) throws Exception;

    /**
     * 插入用户等级更新日志
     */
    void insertUserLevelChangeLog(@Param("userId") Long userId, @Param("companyId") Long companyId);
}
