package com.calvatro.horse.spark.dr.model;

/**
 * One row of the monthly consume analysis: a keyword (period, price, hour...) and its user count; flag tells the
 * measures apart. The same columns as the behaviour analysis.
 */
public class UserConsumeAnalysisModel extends UserBehaviorAnalysisModel {
    public UserConsumeAnalysisModel(Long companyId, Long merchantId, Long storeId, String channelCode) {
        super(companyId, merchantId, storeId, channelCode);
    }
}
