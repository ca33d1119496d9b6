/*
 * MyBatis mapper reading merchants and stores; the single merchant lookup is scoped by company id,
 * while both list queries take no parameters.
 */
package com.calvatro.horse.data.dao.merchant;

import com.calvatro.horse.model.merchant.Merchant;
import com.calvatro.horse.model.merchant.Store;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MerchantMapper {

    public Merchant getMerchantById(@Param("merchantId") Long merchantId,@Param("companyId") Long companyId) throws Exception;

    public List<Merchant> queryAllMerchant() throws Exception;

    public List<Store> queryAllStore() throws Exception;

}
