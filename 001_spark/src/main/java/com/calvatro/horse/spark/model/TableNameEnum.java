/*
 * Maps each file name to a schema-qualified table name, and getTableNameByFileName resolves one to
 * the other by exact, case-sensitive match. Every constant's file name equals its own constant
 * name. An unknown name comes back unchanged as its own table name. The setters change the shared
 * enum constants themselves, so any change is seen by every later lookup in the same JVM.
 */
package com.calvatro.horse.spark.model;

public enum TableNameEnum {
    /**
     * Constants from here to the blank line use the adr. or dr. prefix. The table name need not
     * echo the file name: BIUserRetentionInc resolves to adr.bi_user_behavior_ev_statis.
     */
    BIUserDaily("BIUserDaily","adr.bi_user_daily"),
    BIOrderAreaMapDaily("BIOrderAreaMapDaily","adr.bi_order_area_daily"),
    BIPromotionMpAffectCalcDaily("BIPromotionMpAffectCalcDaily","adr.bi_promotion_mp_affect_calc_daily"),
    BIUserStatusDaily("BIUserStatusDaily","adr.bi_user_status_daily"),
    UserBehaviorCount("UserBehaviorCount","adr.user_behavior_count"),
    BIMemberAddCartDaily("BIMemberAddCartDaily","dr.bi_member_add_cart_daily"),
    BIPromotionUserAffectDaily("BIPromotionUserAffectDaily","adr.bi_promotion_user_affect_daily"),
    BIPromotionMpAffectDaily("BIPromotionMpAffectDaily","adr.bi_promotion_mp_affect_daily"),
    BIPromotionUserMerchantAffectCalcDaily("BIPromotionUserMerchantAffectCalcDaily","adr.bi_promotion_user_merchant_affect_calc_daily"),
    BIOrgPromotionDaily("BIOrgPromotionDaily","adr.bi_org_promotion_daily"),
    BIPromotionUserMerchantAffectDaily("BIPromotionUserMerchantAffectDaily","adr.bi_promotion_user_merchant_affect_daily"),
    BIPromotionUserAffectCalcDaily("BIPromotionUserAffectCalcDaily","adr.bi_promotion_user_affect_calc_daily"),
    GuideUserDaily("GuideUserDaily","adr.bi_guideuser_daily"),
    /**
     * UserDaily resolves to dr.bi_user_daily, while BIUserDaily resolves to adr.bi_user_daily; the
     * two tables differ only by prefix.
     */
    UserDaily("UserDaily","dr.bi_user_daily"),
    BIUserDistinctDaily("BIUserDistinctDaily","adr.bi_user_distinct_daily"),
    BICustomerPurchaseDaily("BICustomerPurchaseDaily","dr.bi_customer_purchase_daily"),
    UserEntryCount("UserEntryCount","adr.user_entry_count"),
    BINewOldMemberOrdersDaily("BINewOldMemberOrdersDaily","dr.bi_new_old_member_orders_daily"),
    BIMemberDaily("BIMemberDaily","dr.bi_member_daily"),
    BIEventNameFlowCount("BIEventNameFlowCount","adr.bi_flow_funnel_daily"),
    BIMpCommentDaily("BIMpCommentDaily","dr.bi_mp_comment_daily"),
    PurchaseSellStockManagementSale("PurchaseSellStockManagementSale","adr.purchase_sell_stock_management_sale"),
    BIMerchantCategoryDaily("BIMerchantCategoryDaily","dr.bi_merchant_category_daily"),
    BIBrandDaily("BIBrandDaily","adr.bi_brand_daily"),
    BIUserRetentionInc("BIUserRetentionInc","adr.bi_user_behavior_ev_statis"),
    ChannelAnalysisWeb("ChannelAnalysisWeb","adr.channel_analysis_web"),
    BIUserSearchDaily("BIUserSearchDaily","dr.bi_user_search_daily"),
    ChannelAnalysisApp("ChannelAnalysisApp","adr.channel_analysis_app"),
    BIBrandStockInc("BIBrandStockInc","adr.bi_brand_stock_inc"),
    BIMerchantProductStockDaily("BIMerchantProductStockDaily","adr.bi_merchant_product_stock_daily"),
    BIProMerchantCategoryStockDaily("BIProMerchantCategoryStockDaily","adr.bi_pro_merchant_category_stock_daily"),
    BIMpStockRankingInc("BIMpStockRankingInc","adr.bi_mp_stock_ranking_inc"),
    BIIndicatorWarningTrackDaily("BIIndicatorWarningTrackDaily","adr.bi_indicator_warning_track_daily"),
    BITotalDaily("BITotalDaily","adr.bi_total_daily"),
    BIMerchantChannelDaily("BIMerchantChannelDaily","dr.bi_merchant_channel_daily"),
    BIMerchantDaily("BIMerchantDaily","dr.bi_merchant_daily"),
    BIGlobaTotalDaily("BIGlobaTotalDaily","dr.bi_global_total_daily"),
    BIMerchantProductDaily("BIMerchantProductDaily","adr.bi_merchant_product_daily"),
    BIOrderDaily("BIOrderDaily","adr.bi_order_daily"),
    BIOrderCriteriaDaily("BIOrderCriteriaDaily","dr.bi_order_criteria_daily"),
    BIMerchantProductIncDaily("BIMerchantProductIncDaily","dr.bi_merchant_product_inc_daily"),
    BIProMerchantProductDaily("BIProMerchantProductDaily","dr.bi_pro_merchant_product_daily"),
    BIGlobaIncDaily("BIGlobaIncDaily","dr.bi_global_inc_daily"),
    BIMerchantCriteriaDaily("BIMerchantCriteriaDaily","dr.bi_merchant_criteria_daily"),
    /**
     * Shares adr.bi_brand_daily with BIBrandDaily, so two file names resolve to the same table.
     */
    BIBrandDailyInsertOrUpdate("BIBrandDailyInsertOrUpdate","adr.bi_brand_daily"),

    /**
     * Constants from here through BIMerchantProductInc use the adw. or dw. prefix; the last
     * constant returns to adr.
     */
    BIUser("BIUser","adw.bi_user"),
    BIUserInc("BIUserInc","dw.bi_user_inc"),
    BIPromotionUser("BIPromotionUser","adw.bi_promotion_user"),
    BIPromotionMerchant("BIPromotionMerchant","adw.bi_promotion_merchant"),
    BICategoryLevel("BICategoryLevel","adw.bi_category_level"),
    BIUserProductAttributeInc("BIUserProductAttributeInc","adw.bi_user_product_attribute_inc"),
    BIInventoryBatchStockInc("BIInventoryBatchStockInc","adw.bi_inventory_batch_stock_inc"),
    BIMerchantProductStockInc("BIMerchantProductStockInc","adw.bi_merchant_product_stock_inc"),
    BIWarehouseStockBatchRecordInc("BIWarehouseStockBatchRecordInc","adw.bi_warehouse_stock_batch_record_inc"),
    BIUserOrderAttributeInc("BIUserOrderAttributeInc","adw.bi_user_order_attribute_inc"),
    BIPromotionMpSale("BIPromotionMpSale","adw.bi_promotion_mp_sale"),
    BIOrderInc("BIOrderInc","adw.bi_order_inc"),
    BIMerchantProduct("BIMerchantProduct","adw.bi_merchant_product"),
    BIUserBehavior("BIUserBehavior","adw.bi_user_behavior_inc"),
    BIMerchant("BIMerchant","adw.bi_merchant"),
    BIUserOrderRecordInc("BIUserOrderRecordInc","adw.bi_user_order_record_inc"),
    BIMerchantProductInc("BIMerchantProductInc","dw.bi_merchant_product_inc"),
    OrderTrackDaily("OrderTrackDaily","adr.order_track_daily");


    private String fileName;
    private String tableName;

    private TableNameEnum(String fileName, String tableName) {
        this.fileName = fileName;
        this.tableName = tableName;
    }

    /**
     * Returns null for null input, or the table of the first constant whose file name equals the
     * input, or the input itself when none match. For example, BIOrderDaily gives
     * adr.bi_order_daily, while biorderdaily comes back unchanged. Unlike valueOf, it never throws
     * on an unknown name.
     */
    public static String getTableNameByFileName(String fileName){
        if(fileName == null)
            return null;
        // Scans the constants in declaration order, so if two file names were equal the earlier
        // constant would win. values() builds a fresh array on each call.
        for (TableNameEnum tableEnum : TableNameEnum.values()) {
            if(fileName.equals(tableEnum.getFileName())){
                return tableEnum.getTableName();
            }
        }
        // A misspelt file name is returned here as if it were a table name, rather than failing at
        // this point.
        return fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Changes the shared constant, so afterwards the lookup matches the new file name and the old
     * one falls through unchanged, for every caller in the JVM.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Also changes the shared constant, so every later lookup by this constant's file name returns
     * the new table name.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
