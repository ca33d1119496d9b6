/*
 * Single-insert MyBatis mapper for SysChannel records.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.ouser.SysChannel;

public interface SysChannelMapper {
    /**
     * 保存渠道信息到数仓
     * @param sysChannel
     */
    void insertBISysChannel(SysChannel sysChannel);
}
