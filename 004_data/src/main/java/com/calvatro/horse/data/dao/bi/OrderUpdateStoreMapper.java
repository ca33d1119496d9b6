/*
 * MyBatis mapper with one insert that stores an OrderUpdateMessage record.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.data.model.message.OrderUpdateMessage;

public interface OrderUpdateStoreMapper {
    /**
     * 保存订单修改记录
     *
     * @param orderUpdateMessage
     */
    void insertOrderUpdateMessage(OrderUpdateMessage orderUpdateMessage);
}
