/*
 * MyBatis mapper reading store devices, either one by device code within a company or all devices.
 */
package com.calvatro.horse.data.dao.merchant;

import com.calvatro.horse.model.merchant.StoreDevice;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface StoreDeviceMapper {

    public StoreDevice getDeviceByCode(@Param("deviceCode") String deviceCode, @Param("companyId") Long companyId) throws Exception;

    public List<StoreDevice> queryAllDevice() throws Exception;

}
