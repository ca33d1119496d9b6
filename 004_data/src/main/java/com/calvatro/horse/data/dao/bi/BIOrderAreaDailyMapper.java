/*
 * Single-method MyBatis mapper that writes one BIOrderAreaDaily record, and it is also marked as a
 * Spring component.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.order.BIOrderAreaDaily;

import org.springframework.stereotype.Component;

@Component
public interface BIOrderAreaDailyMapper {
    /**
     * 保存地区日数据
     *
     * @param orderAreaDaily
     */
    void saveBIOrderAreaDaily(BIOrderAreaDaily orderAreaDaily);
}
