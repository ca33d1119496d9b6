/*
 * Holds the names of the tables the jobs read and write, as public String vals of one object, so
 * each job refers to a table through a shared constant rather than a repeated literal. Nothing
 * here computes or validates anything. Each val is a fixed literal, set once when the object is
 * first accessed. Every value is an unqualified table name with no database part, so the caller
 * decides which database it resolves in; in Spark SQL that is the session's current database
 * unless a schema is prefixed. Constants are grouped loosely by subject and carry their layer in
 * the value's prefix (ods_, dwd_, dws_, dim_, ads_, bi_), not sorted alphabetically.
 */
package com.calvatro.horse.spark.common

/**
 * Being a Scala object, all vals are initialised together on first access and shared by every
 * caller. They cannot be reassigned, but editing a literal here renames the table for every job
 * that uses that constant at once.
 */
object TableNameContants {
  /**
   * Values are lowercase snake_case and begin with their layer prefix. A constant's identifier is
   * not always its value, so match against storage by the literal, not the identifier.
   */
  val DWD_TRADE_ORDER_INC: String = "dwd_trade_order_inc"
  val DWD_TRADE_ORDER_ITEM_INC: String = "dwd_trade_order_item_inc"
  val DWD_TRADE_ORDER_RETURN_INC: String = "dwd_trade_order_return_inc"
  val DWD_TRADE_ORDER_RETURN_ITEM_INC: String = "dwd_trade_order_return_item_inc"
  /**
   * Has no String annotation, unlike its neighbours. The literal makes Scala infer String, so it
   * behaves exactly like the annotated vals; the same holds for every unannotated val below.
   */
  val DWD_TRADE_USER_FIRST_PAY_ORDER_INC = "dwd_trade_user_first_pay_order_inc"

  /**
   * Identifier and value differ: the constant says AREA_MAP but holds "ads_order_area_daily", so
   * searching storage for "area_map" finds nothing.
   */
  val ADS_ORDER_AREA_MAP: String = "ads_order_area_daily"
  val DWS_FLOW_FUNNEL_DAILY: String = "dws_flow_funnel_daily"

  val DWD_STOCK_INVENTORY_STOCK_INC: String = "dwd_stock_inventory_stock_inc"
  val DWD_STOCK_MP_STOCK_INC: String = "dwd_stock_mp_stock_inc"
  val ADS_MP_STOCK_RANKING_INC: String = "ads_mp_stock_ranking_inc"
  val DWS_BRAND_STOCK_INC: String = "dws_brand_stock_inc"
  /**
   * The dim_ values in this object (dim_user, dim_mp, dim_merchant and later ones) carry no inc or
   * daily suffix, unlike most dwd_ and ads_ values.
   */
  val DIM_USER: String = "dim_user"
  val DIM_USER_MEMBERSHIP_LEVEL: String = "dim_user_membership_level"
  val DWD_USER_BEHAVIOR_INC: String = "dwd_user_behavior_inc"
  val ADS_USER_BEHAVIOR_RETENTION: String = "ads_user_behavior_retention"
  val ADS_USER_BEHAVIOR_EV_STATIS: String = "ads_user_behavior_ev_statis"
  val DWS_USER_STATUS_DAILY: String = "dws_user_status_daily"
  val DIM_MP: String = "dim_mp"
  val DIM_MERCHANT: String = "dim_merchant"


  /**
   * Within the promotion group, ads_, dwd_, dws_ and dim_ tables sit side by side. Read a table's
   * layer from its value's prefix, not from its position in this object.
   */
  val ADS_PROMOTION_TOTAL_DAILY: String = "ads_promotion_total_daily"
  val DWD_PROMOTION_ITEM_INC: String = "dwd_promotion_item_inc"
  val DWS_PROMOTION_MP_SALE: String = "dws_promotion_mp_sale"
  val DWS_PROMOTION_USER: String = "dws_promotion_user"
  val DWS_PROMOTION_STORE_USER: String = "dws_promotion_store_user"
  val DIM_PROMOTION_MERCHANT: String = "dim_promotion_merchant"
  val DIM_PROMOTION: String = "dim_promotion"
  val DWD_PROMOTION_CUT_PRICE_RECORD_INC: String = "dwd_promotion_cut_price_record_inc"
  /**
   * Holds a trade_order value although it sits among promotion names; grouping here implies
   * nothing about where the table is used.
   */
  val DWD_TRADE_ORDER_SHARE_AMOUNT_INC: String = "dwd_trade_order_share_amount_inc"
  val DWD_PROMOTION_PATCH_GROUPON_INST_INC: String = "dwd_promotion_patch_groupon_inst_inc"
  val DIM_PROMOTION_SKU: String = "dim_promotion_sku"

  val ADS_PROMOTION_DAILY: String = "ads_promotion_daily"

  val ADS_ORG_PROMOTION_DAILY = "ads_org_promotion_daily"
  val ADS_ORG_PROMOTION_PRODUCT_DAILY = "ads_org_promotion_product_daily"

  val ADS_PROMOTION_MP_AFFECT_CALC_DAILY: String = "ads_promotion_mp_affect_calc_daily"
  val ADS_PROMOTION_USER_AFFECT_CALC_DAILY: String = "ads_promotion_user_affect_calc_daily"
  val ADS_PROMOTION_USER_MERCHANT_AFFECT_CALC_DAILY: String = "ads_promotion_user_merchant_affect_calc_daily"

  val ADS_USER_DISTINCT_DAILY: String = "ads_user_distinct_daily"
  val ADS_USER_DAILY: String = "ads_user_daily"

  val DWS_USER_LEVEL_CHANGE_DAILY: String = "dws_user_level_change_daily"

  /**
   * A short identifier over a spelled-out value: ADS_MP_DAILY holds "ads_merchant_product_daily",
   * the same spelling BI_MP uses at the end of this object.
   */
  val ADS_MP_DAILY: String = "ads_merchant_product_daily"
  val ADS_BRAND_DAILY: String = "ads_brand_daily"
  val ADS_CATEGORY_DAILY: String = "ads_category_daily"
  val ADS_ORDER_TRACK_DAILY: String = "ads_order_track_daily"

  /**
   * Not the same table as DWD_TRADE_USER_FIRST_PAY_ORDER_INC: this value starts with dwd_user_ and
   * ends in mp_inc, the other with dwd_trade_ and order_inc.
   */
  val DWD_USER_FIRST_PAY_MP_INC: String = "dwd_user_first_pay_mp_inc"

  val ADS_ORDER_DAILY: String = "ads_order_daily"
  val ADS_ORDER_RETURN_DAILY = "ads_order_return_daily"
  val DWS_TRADE_ORDER_RETURN_ITEM_DAILY = "dws_trade_order_return_item_daily"
  val ADS_ORDER_RETURN_RANK_DAILY: String = "ads_order_return_rank_daily"
  val DWD_MP_CATEGORY_LEVEL: String = "dwd_mp_category_level"

  val ADS_USER_BEHAVIOR_COUNT = "ads_user_behavior_count"
  val ADS_USER_BEHAVIOR_CHANNEL_COUNT = "ads_user_behavior_channel_count"

  val ADS_USER_ENTRY_COUNT = "ads_user_entry_count"

  /**
   * The doubled "user_user" appears in both identifier and value; the literal has to stay exactly
   * as written to address that table.
   */
  val ADS_PURCHASE_SELL_STOCK_MANAGEMENT_SALE = "ads_purchase_sell_stock_management_sale"
  val DWD_USER_USER_ORDER_RECORD_INC = "dwd_user_user_order_record_inc"

  /**
   * App and web channel data live in two separate tables, so a job picks one by choosing the
   * constant.
   */
  val DWS_CHANNEL_ANALYSIS_APP = "dws_channel_analysis_app"
  val DWS_CHANNEL_ANALYSIS_WEB = "dws_channel_analysis_web"

  val DWD_STOCK_BATCH_RECORD_INC = "dwd_stock_batch_record_inc"
  val DWD_STOCK_RECORD_INC = "dwd_stock_record_inc"

  val ADS_GUIDEUSER_DAILY = "ads_guideuser_daily"

  val ADS_MERCHANT_PRODUCT_WAREHOUSE_STOCK_DAILY = "ads_merchant_product_warehouse_stock_daily"
  val ADS_MERCHANT_PRODUCT_STOCK_DAILY = "ads_merchant_product_stock_daily"
  val ADS_PRO_MERCHANT_CATEGORY_STOCK_DAILY = "ads_pro_merchant_category_stock_daily"

  val ADS_TOTAL_DAILY = "ads_total_daily"
  val ADS_INDICATOR_WARNING_TRACK_DAILY = "ads_indicator_warning_track_daily"

  /**
   * USER_PROFILE and USER_CONSUME have no layer prefix, so unlike most entries their value does
   * not tell the layer.
   */
  val USER_PROFILE: String = "user_profile"
  val USER_CONSUME: String = "user_consume"

  val ADS_TEMP_USER_PROFILE_EXPORT: String = "ads_temp_user_profile_export"

  val ADS_MERCHANT_PRODUCT_TRAINING_DAILY: String = "ads_merchant_product_training_daily"

  val ADS_SALE_NUM_PREDICT_RESULT_EVALUATION_DAILY: String = "ads_sale_num_predict_result_evaluation_daily"
  val ADS_TOTAL_PREDICT_RESULT_EVALUATION_DAILY: String = "ads_total_predict_result_evaluation_daily"

  val DWD_MP_MERCHANT_PRODUCT_PREDICTION_PLAN_INC: String = "dwd_mp_merchant_product_prediction_plan_inc"
  val ADS_SALE_NUM_PREDICT_RESULT: String = "ads_sale_num_predict_result"

  val DWS_LINEAGE_TABLE: String = "dws_lineage_table"
  val DWS_HIVE_TABLE_INFO: String = "dws_hive_table_info"

  val DWD_TRADE_PURCHASE_ORDER_INC: String = "dwd_trade_purchase_order_inc"
  val DWD_TRADE_PURCHASE_ORDER_MP_INC: String = "dwd_trade_purchase_order_mp_inc"

  val ADS_SHOP_GOODS_ANALYSIS_DAILY: String = "ads_shop_goods_analysis_daily"
  val ADS_SHOP_GOODS_ANALYSIS_MONTH: String = "ads_shop_goods_analysis_month"
  val DWS_PURCHASE_MATCH_ANALYSIS_DAILY: String = "dws_purchase_match_analysis_daily"
  val ADS_PURCHASE_MATCH_ANALYSIS_MONTH: String = "ads_purchase_match_analysis_month"

  val ADS_PURCHASE_AMOUNT_ANALYSIS_DAILY: String = "ads_purchase_amount_analysis_daily"
  val ADS_PURCHASE_AMOUNT_ANALYSIS_MONTH: String = "ads_purchase_amount_analysis_month"

  val ADS_USER_BEHAVIOR_ANALYSIS_MONTH: String = "ads_user_behavior_analysis_month"
  val ADS_USER_BASE_INFO_ANALYSIS_MONTH: String = "ads_user_base_info_analysis_month"
  val ADS_USER_FIDELITY_INFO_ANALYSIS_MONTH: String = "ads_user_fidelity_info_analysis_month"
  val ADS_USER_STATUS_MONTH: String = "ads_user_status_month"
  val ADS_USER_CONSUME_ANALYSIS_MONTH: String = "ads_user_consume_analysis_month"

  val DWS_PRICE_DISTRIBUTION_DETAIL: String = "dws_price_distribution_detail"
  val DWS_PRICE_DISTRIBUTION_TOTAL: String = "dws_price_distribution_total"
  val DWS_PRICE_SALE_NUM_DETAIL: String = "dws_price_sale_num_detail"
  val DWS_PRICE_ELASTICITY_TOTAL: String = "dws_price_elasticity_total"
  val BI_SEARCH_KEYWORD_DAILY: String = "bi_search_keyword_daily"

  /**
   * The mkt_task subjects appear in two spellings below: ODS_OUSER_ constants hold
   * "ods_ouser_"-prefixed values, while CRM_ constants hold the bare form. For example,
   * ODS_OUSER_MKT_TASK is "ods_ouser_mkt_task" and CRM_MKT_TASK is "mkt_task". Keep the two
   * families apart when editing.
   */
  val ODS_OUSER_MKT_TASK: String = "ods_ouser_mkt_task"
  val ODS_OUSER_MKT_TASK_NODE: String = "ods_ouser_mkt_task_node"
  /**
   * Holds "mkt_task_statistics" with no crm prefix, although the identifier has one.
   * ODS_OUSER_MKT_TASK_STATISTICS on the next line holds the same tail with "ods_ouser_" in front.
   */
  val CRM_MKT_TASK_STATISTICS: String = "mkt_task_statistics"
  val ODS_OUSER_MKT_TASK_STATISTICS: String = "ods_ouser_mkt_task_statistics"
  val ODS_OUSER_MKT_TASK_NODE_DATA: String = "ods_ouser_mkt_task_node_data"
  val ODS_MONGO_MKT_NODE_USER_RECORD: String = "ods_mongo_mkt_node_user_record"
  val USER_ACCOUNT: String = "user_account"
  val DWS_FLOW_DIM_NUM_DAILY: String = "dws_flow_dim_num_daily"
  val ADS_SEARCH_KEYWORD_DAILY: String = "ads_search_keyword_daily"

  val CRM_MKT_TASK = "mkt_task"
  val CRM_MKT_TASK_NODE = "mkt_task_node"
  val CRM_MKT_TASK_NODE_DATA = "mkt_task_node_data"
  val CRM_MKT_NODE_USER_RECORD = "mkt_node_user_record"
  val ODS_OUSER_USER_ACCOUNT = "ods_ouser_user_account"

  val DWD_USER_CRM_TASK_ANALYSIS_NODE = "dwd_user_crm_task_analysis_node"
  val DWD_USER_CRM_TASK_ANALYSIS_USER_ORDER = "dwd_user_crm_task_analysis_user_order"
  val DWD_USER_ADDCART_FAVORITE_MP = "dwd_user_addcart_favorite_mp "

  val ADS_CRM_ANALYSIS_USER_LEVEL_UP = "ads_crm_analysis_user_level_up"

  val DWD_USER_CRM_USER_LEVEL_UP_ANALYSIS = "dwd_user_crm_user_level_up_analysis"
  val ADS_CRM_NODE_USER_ANALYSIS = "ads_crm_node_user_analysis"
  val ADS_CRM_NODE_USER_AREA_ANALYSIS = "ads_crm_node_user_area_analysis"
  val ADS_CRM_NODE_MP_ANALYSIS = "ads_crm_node_mp_analysis"
  val ADS_CRM_NODE_RETURN_REASON_ANALYSIS = "ads_crm_node_return_reason_analysis"
  val ADS_CRM_ANALYSIS_NODE_ORDER = "ads_crm_analysis_node_order"
  val ADS_CRM_TASK_NODE_ANALYSIS = "ads_crm_task_node_analysis"

  /**
   * Each CRM_ constant in this group holds its ADS_CRM_ counterpart's value with the leading
   * "ads_" removed. For example, CRM_NODE_MP_ANALYSIS is "crm_node_mp_analysis" against
   * "ads_crm_node_mp_analysis". A swap between the two compiles and targets the other table.
   */
  val CRM_NODE_USER_ANALYSIS = "crm_node_user_analysis"
  val CRM_NODE_USER_AREA_ANALYSIS = "crm_node_user_area_analysis"
  val CRM_NODE_MP_ANALYSIS = "crm_node_mp_analysis"
  val CRM_NODE_RETURN_REASON_ANALYSIS = "crm_node_return_reason_analysis"
  val CRM_ANALYSIS_NODE_ORDER = "crm_analysis_node_order"

  val ODS_BI_USER_ADD_CART_MP = "ods_bi_user_add_cart_mp"
  val ODS_OUSER_U_FAVORITE = "ods_ouser_u_favorite"

  val ADS_RFM_DAILY:String = "ads_rfm_daily"

  val ADS_PAGE_ANALYSIS_DAILY = "ads_page_analysis_daily"
  val ADS_PAGE_MODULE_ANALYSIS_DAILY = "ads_page_module_analysis_daily"

  val DWS_STORE_DAILY = "dws_store_daily"

  /**
   * RECOMMEND_TASK_MODEL_EFFECT has no layer prefix, although it sits between two ads_recommend_
   * names.
   */
  val ADS_RECOMMEND_USER_ITEM_TRAINING_DAILY = "ads_recommend_user_item_training_daily"
  val RECOMMEND_TASK_MODEL_EFFECT = "recommend_task_model_effect"
  val ADS_RECOMMEND_RESULT = "ads_recommend_result"

  /**推荐结果表(按icf_prefer, ucf_prefer, ucf_prefer, icf_similarity 拆分为独立的表)*/
  val ADS_RECOMMEND_USER_PREFER_RESULT = "ads_recommend_user_prefer_result"
  /**
   * Like the user prefer table above, each value here is "ads_recommend_" followed by the result
   * kind. ADS_RECOMMEND_RESULT, defined earlier, remains a separate name.
   */
  val ADS_RECOMMEND_PRODUCT_SIMILARITY_RESULT = "ads_recommend_product_similarity_result"
  val ADS_RECOMMEND_USER_SIMILARITY_RESULT = "ads_recommend_user_similarity_result"
  val ADS_RECOMMEND_LAST_RESULT = "ads_recommend_last_result"
  val ADS_RECOMMEND_ALGORITHM_RESULT= "ads_recommend_algorithm_result"

  /**
   * Visit and order retention each have an inc table and a statis table. The four values differ
   * only in "visit"/"order" and "inc"/"statis", so a swapped constant compiles and targets the
   * wrong table.
   */
  val ADS_USER_VISIT_RETENTION_INC: String = "ads_user_visit_retention_inc"
  val ADS_USER_ORDER_RETENTION_INC: String = "ads_user_order_retention_inc"
  val ADS_USER_VISIT_RETENTION_STATIS: String = "ads_user_visit_retention_statis"
  val ADS_USER_ORDER_RETENTION_STATIS: String = "ads_user_order_retention_statis"

  /**
   * Growth and point tables come in parallel families (type, daily, distribution) spread over this
   * and the following groups. Check the exact value rather than assuming a matching counterpart
   * exists.
   */
  val DWS_USER_GROWTH_TYPE_DAILY: String = "dws_user_growth_type_daily"
  val DWS_USER_POINT_TYPE_DAILY: String = "dws_user_point_type_daily"
  val ADS_USER_LEVEL_TRADE_DAILY: String = "ads_user_level_trade_daily"

  val ADS_USER_REPEAT_TRADE_PERIOD: String = "ads_user_repeat_trade_period"

  val DWS_USER_POINT_MEMBER_DAILY = "dws_user_point_member_daily"

  /**
   * Differs from USER_ACCOUNT ("user_account") and ODS_OUSER_USER_ACCOUNT
   * ("ods_ouser_user_account") only by prefix; the three are distinct tables by name.
   */
  val DWD_USER_ACCOUNT = "dwd_user_account"
  val DWD_USER_ACCOUNT_RECORD_INC = "dwd_user_account_record_inc"

  val ADS_GROWTH_MEMBER_LEVEL_DISTRIBUTION_DAILY = "ads_growth_member_level_distribution_daily"
  val DWS_USER_POINT_DISTRIBUTION_DAILY = "dws_user_point_distribution_daily"
  val DWS_USER_GROWTH_DAILY = "dws_user_growth_daily"
  val DWS_USER_GROWTH_DISTRIBUTION_DAILY = "dws_user_growth_distribution_daily"

  val DIM_USER_RFM_CONFIG:String = "dim_user_rfm_config"

  val DWS_USER_POINT_DAILY:String = "dws_user_point_daily"

  val DIM_PRODUCT_CATEGORY:String = "dim_product_category"

  val DWD_USER_MKT_NODE_USER_RECORD:String = "dwd_user_mkt_node_user_record"

  val DIM_SYS_CHANNEL:String = "dim_sys_channel"

  val DIM_SALE_COMMISSION_RULE:String = "dim_sale_commission_rule"

  val DIM_POINT_MP:String = "dim_point_mp"

  val DIM_EMPLOYEE:String = "dim_employee"

  /**
   * DATA_QUALITY and DATA_QUALITY_MISS_RECORD carry no layer prefix.
   */
  val DATA_QUALITY_MISS_RECORD: String = "data_quality_miss_record"

  val DATA_QUALITY: String = "data_quality"

  val ADS_POINT_MP_TRADE_DAILY: String = "ads_point_mp_trade_daily"

  val DWD_FLOW_INDICATOR_WARNING = "dwd_flow_indicator_warning"

  val DWD_TRADE_ORDER_RECORD_INC:String = "dwd_trade_order_record_inc"

  val DIM_CMS_PAGE_INC:String = "dim_cms_page_inc"

  /**
   * The crawler values share the stem "crawler_store" and differ only by suffix: none, _category,
   * _mp and _mp_attribute.
   */
  val CRAWLER_STORE:String = "crawler_store"

  val CRAWLER_STORE_CATEGORY = "crawler_store_category"

  val CRAWLER_STORE_MP:String = "crawler_store_mp"

  val CRAWLER_STORE_MP_ATTRIBUTE:String = "crawler_store_mp_attribute"

  //#region ==================服药提醒相关表==================
  /**
   * 用户陪护人关系表
   */
  val DWD_USER_PARTNER = "dwd_user_partner"

  /**用户用药档案表*/
  val DWD_CONTENT_PROFILE = "dwd_content_profile"

  /**用药档案表别名*/
  val MEDICAL_ALIAS = "medical_alias"

  /**医生表别名*/
  val DOCTOR_ALIAS = "doctor_alias"

  /**患者信息表别名*/
  val PATIENT_ALIAS = "patient_alias"

  /**社群成员表别名*/
  val COMMUNITY_ALIAS = "community_alias"

  /**用户信息表别名*/
  val USER_INFORMATION_ALIAS = "user_information_alias"
//#endregion

  /**
   * Tables of the older dw/dr/adr/erp_* schema, each named after the job that writes it (TableNameEnum maps the same
   * jobs). BI_MP, BI_MP_INC and BI_MP_INC_DAILY spell out merchant_product, as the tables other jobs read do;
   * USER_DAILY is UserDaily's dr.bi_user_daily.
   */
  val BI_CUSTOMER_PURCHASE_DAILY: String = "bi_customer_purchase_daily"
  /**
   * Apart from USER_DAILY and the three BI_MP entries, each value in this block is its identifier
   * lowercased. For example, BI_GLOBAL_FLOW_DAILY holds "bi_global_flow_daily".
   */
  val BI_GLOBAL_FLOW_DAILY: String = "bi_global_flow_daily"
  val BI_GLOBAL_INC_DAILY: String = "bi_global_inc_daily"
  val BI_GLOBAL_MEMBER_DAILY: String = "bi_global_member_daily"
  val BI_GLOBAL_TOTAL_DAILY: String = "bi_global_total_daily"
  val BI_MEMBER_ADD_CART_DAILY: String = "bi_member_add_cart_daily"
  val BI_MEMBER_DAILY: String = "bi_member_daily"
  val BI_NEW_OLD_MEMBER_ORDERS_DAILY: String = "bi_new_old_member_orders_daily"
  val BI_USER_SEARCH_DAILY: String = "bi_user_search_daily"
  val BI_ORDER_CRITERIA_DAILY: String = "bi_order_criteria_daily"
  val BI_MERCHANT_DAILY: String = "bi_merchant_daily"
  val BI_MERCHANT_CHANNEL_DAILY: String = "bi_merchant_channel_daily"
  val BI_MERCHANT_CRITERIA_DAILY: String = "bi_merchant_criteria_daily"
  val BI_MERCHANT_CATEGORY_DAILY: String = "bi_merchant_category_daily"
  /**
   * Here "mp" stays "mp" in the value, as it also does in the BI_MP_STORE_ and BI_SUPPLIER_MP_
   * values. Only the BI_MP family at the end spells it out.
   */
  val BI_MP_COMMENT_DAILY: String = "bi_mp_comment_daily"
  val BI_PRO_MERCHANT_PRODUCT_DAILY: String = "bi_pro_merchant_product_daily"
  val BI_USER_INC: String = "bi_user_inc"
  val BI_PROMOTION_MP_AFFECT_DAILY: String = "bi_promotion_mp_affect_daily"
  val BI_PROMOTION_USER_AFFECT_DAILY: String = "bi_promotion_user_affect_daily"
  val BI_PROMOTION_USER_MERCHANT_AFFECT_DAILY: String = "bi_promotion_user_merchant_affect_daily"
  val BI_INVENTORY_BATCH_STOCK_INC: String = "bi_inventory_batch_stock_inc"
  val BI_MERCHANT_CATEGORY_STOCK_DAILY: String = "bi_merchant_category_stock_daily"
  val BI_MP_STORE_STOCK_DAILY: String = "bi_mp_store_stock_daily"
  val BI_MP_STORE_STOCK_WAREHOUSE_TURNOVER_INC: String = "bi_mp_store_stock_warehouse_turnover_inc"
  val BI_SUPPLIER_MP_STORE_STOCK_DAILY: String = "bi_supplier_mp_store_stock_daily"
  /**
   * Not to be confused with ADS_USER_DAILY, which holds "ads_user_daily"; only the value's prefix
   * separates the two.
   */
  val USER_DAILY: String = "bi_user_daily"
  /**
   * BI_MP_INC and BI_MP_INC_DAILY both build on "bi_merchant_product", so the three values differ
   * only by suffix.
   */
  val BI_MP: String = "bi_merchant_product"
  val BI_MP_INC: String = "bi_merchant_product_inc"
  val BI_MP_INC_DAILY: String = "bi_merchant_product_inc_daily"
}
