/*
 * MyBatis mapper that inserts, updates and fetches BIOdsPromotion records by their id.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.promotion.BIOdsPromotion;

public interface BIOdsPromotionMapper {

    void savePromotion(BIOdsPromotion biOdsPromotion);

    void updatePromotion(BIOdsPromotion biOdsPromotion);

    BIOdsPromotion findById(Long id);
}
