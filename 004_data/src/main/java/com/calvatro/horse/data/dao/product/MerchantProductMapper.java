/*
 * MyBatis mapper for merchant products: one looked up by id, one matched from a daily record, a
 * list per company, and a list of company ids.
 */
package com.calvatro.horse.data.dao.product;

import com.calvatro.horse.model.merchant.MerchantProduct;
import com.calvatro.horse.model.merchant.MerchantProductDaily;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MerchantProductMapper {


    /**
     * The whole daily record is the parameter, so the mapped SQL reads its properties by name.
     */
    public MerchantProduct queryMerchantProduct(MerchantProductDaily merchantProductDaily) throws Exception;


    public MerchantProduct queryMerchantProductById(@Param("mpId") Long mpId);


    public List<MerchantProduct> queryCreationMerchantProduct(@Param("companyId") Long companyId);

    List<Long> queryCompanyIds() throws Exception;
}
