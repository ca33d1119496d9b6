-- Hive tables of the ods database: text, fields split by \u0001, partitioned by env (and dt where a job reads one day).
-- Columns are those the jobs read. Load with bin/spark-sql -f (001_spark's tests load every file of this folder).
CREATE DATABASE IF NOT EXISTS ods;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product (
  id bigint, company_id bigint, merchant_product_id bigint, parent_id bigint, brand_id bigint, category_id bigint,
  can_sale int, data_type int, store_id bigint, code string, spu_id bigint, medical_name string, medical_standard string,
  ref_id bigint, merchant_id bigint, product_id bigint, chinese_name string, english_name string, first_shelf_time string,
  create_time string, type_of_product int, channel_code string, medical_disease string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product_price_point (
  company_id bigint, merchant_product_id bigint, date_type int, total_num int, point bigint, amount decimal(18,2),
  start_date string, end_date string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_store_org_info (
  company_id bigint, org_id bigint, pricing_mode int, id bigint, audit_status int, accounting_unit_id bigint,
  store_type int, logo_url string, staff_nums int, country_code string, country_name string, province_code string,
  province_name string, city_code string, city_name string, region_code string, region_name string,
  detail_address string, `desc` string, business_state int, business_license_url string, sign_url string,
  longitude string, latitude string, service_type int, create_time string, merchant_id bigint, business_area decimal(18,2),
  rent decimal(18,2)
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_cms_cms_page_inc (
  id bigint, name string, type int, create_time string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiPatient reads the age bands: lable_name '(min,max] name' of table_name 'D0303005', original_properties '名称'
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_cdss_lable (
  lable_code string, lable_name string, lable_libary_code string, delte_status int, table_name string,
  original_properties string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_u_user_identity (
  user_id bigint, company_id bigint, u_employee_id bigint, u_employee_bind_time string, mobile string, email string,
  nickname string, birthday string, head_pic_url string, sex int, identity_type_code int, update_time string,
  source_type int, bound_store_id bigint, is_available int, is_deleted int, member_level_id bigint,
  member_type_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_employee (
  id bigint, mobile string, username string, password string, identity_card_name string, email string, remarks string,
  sex int, head_pic_url string, birthday string, employe_num string, create_time string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_category (
  id bigint, company_id bigint, code string, name string, full_id_path string, full_name_path string, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_rfm_config (
  recency_days int, frequency int, frequency_time_type int, monetary decimal(18,2), monetary_time_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_finance_sale_commission_position (
  company_id bigint, rule_code string, position_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_finance_sale_commission_rule (
  company_id bigint, merchant_id bigint, status int, rule_code string, sale_commission_type_rule string, mp_scope_type int,
  commission_type int, sale_commission_type int, audit_time string, effective_date string, expire_date string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_sys_channel (
  company_id bigint, channel_code string, channel_name string, channel_type int, channel_status int, on_or_off_line int,
  create_time string, update_time string, version_no bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- dr.callback (BIUserCallback, BIUserOrderCalc), dr.content (BiContentTopicExport)
CREATE TABLE IF NOT EXISTS ods.ods_product_spu_specs (
  id bigint, specification string, total_dose string, small_dose string, interval_time bigint, day_frequency string,
  consumption string, small_dose_unit string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_u_user_channel (
  user_id bigint, third_user_no string, channel_id bigint, name string, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_atlas (
  id bigint, range_name string, directory_entity_model_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_atlas_attribute (
  atlas_id bigint, field_name string, field_value string, code_table_name string, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_d0316002 (
  code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_content_standard_topic (
  id bigint, topic_name string, topic_level int, delete_status int, parent_topic_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- MySQL bi.product_match_result_message (ProductMatch's matches) copied by day; read by CrawlerDataAnalyze
CREATE TABLE IF NOT EXISTS ods.ods_product_match_result_message (
  id bigint, jobid string, batchId string, productId bigint, productName string, productCode string, merchantCode string,
  merchantName string, proBrands string, proPrice decimal(18,2), proAvgCount double, proTotalCount string,
  proAvgPing double, proTotalPing double, opponProductCode string, opponProductName string, oppoPrice double,
  opponImageUrl string, opponSiteId int, oppoAvgCount double, oppoTotalCount string, oppoAvgPing double,
  oppoTotalPing double, score float, remarks string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- dw.order, dw.promotion and dw.stock jobs (BIOrderInc ... BIWarehouseStockJournalRecordInc)
CREATE TABLE IF NOT EXISTS ods.ods_oms_so_inc (
  order_code string, parent_order_code string, is_leaf int, user_id bigint, merchant_id bigint, store_id bigint,
  company_id bigint, order_amount decimal(18,2), currency_rate decimal(18,4), product_amount decimal(18,2),
  tax_amount decimal(18,2), order_status int, order_payment_type int, order_payment_status int,
  order_payment_confirm_date string, order_delivery_fee decimal(18,2), order_paid_by_coupon decimal(18,2),
  order_promotion_discount decimal(18,2), order_give_points bigint, order_cance_operate_type int,
  order_delivery_method_id bigint, order_source int, order_channel int, order_promotion_status int,
  order_logistics_time string, order_delete_status int, create_time string, order_before_amount decimal(18,2),
  order_before_delivery_fee decimal(18,2), out_order_code string, source_code string, order_type int, sys_source string,
  good_receiver_province_code string, good_receiver_city_code string, good_receiver_area_code string,
  third_user_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_item_inc (
  id bigint, order_code string, user_id bigint, merchant_id bigint, product_id bigint, mp_id bigint, store_mp_id bigint,
  store_id bigint, product_item_amount decimal(18,2), product_item_currency string,
  product_item_currency_rate decimal(18,4), product_item_num int, product_cname string, product_pic_path string,
  product_sale_type int, product_price_original decimal(18,2), product_price_market decimal(18,2),
  product_price_sale decimal(18,2), product_tax_amount decimal(18,2), buy_type int, pm_give_points bigint,
  product_gross_weight decimal(18,3), create_time string, update_time string, company_id bigint,
  parent_order_code string, product_item_before_amount decimal(18,2), code string,
  third_merchant_product_code string, unit string, product_price_before_final decimal(18,2), comment_status int,
  brand_id bigint, brand_name string, category_id bigint, category_name string, whole_category_name string,
  relation_mp_id bigint, type int, bar_code string, service_shop_id bigint, sku_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_rebate_inc (
  order_code string, rebate_user_id bigint, rebate_user_type int, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_misc_area (
  code string, name string, level int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_orderpay_fllow_inc (
  order_code string, payment_channel string, amount decimal(18,2), company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_return_inc (
  id bigint, parent_order_code string, order_code string, user_id bigint, merchant_id bigint, merchant_name string,
  return_status int, refund_status int, actual_return_amount decimal(18,2), apply_return_amount decimal(18,2),
  service_user_id bigint, freight decimal(18,2), create_time string, update_time string, company_id bigint, type int,
  order_create_time string, return_code string, is_return_freight int, distributor_id bigint, source int,
  compensatory_amount decimal(18,2), out_order_code string, store_id bigint, store_name string, channel_code string,
  return_reason string, return_reason_id bigint, completion_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_return_item_inc (
  return_id bigint, order_code string, merchant_id bigint, mp_id bigint, store_mp_id bigint,
  product_price_final decimal(18,2), product_item_num int, piecework_unit string, product_total_amount decimal(18,2),
  return_product_item_num int, amount_share_actual_return decimal(18,2), product_cname string, create_time string,
  update_time string, company_id bigint, product_pic_path string, so_item_id bigint, product_price_sale decimal(18,2),
  buy_type int, product_price_settle decimal(18,2), code string, brand_name string, brand_id bigint,
  apply_return_amount decimal(18,2), actual_return_amount decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_share_amount (
  so_item_id bigint, order_code string, amount decimal(18,2), amount_share_promotion decimal(18,2),
  amount_share_coupon decimal(18,2), order_referral_amount decimal(18,2), pm_used_points bigint,
  pm_used_money decimal(18,2), pm_paid_by_account decimal(18,2), amount_share_delivery_fee decimal(18,2),
  company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_promotion_item_inc (
  promotion_id bigint, order_code string, mp_id bigint, user_id bigint, company_id bigint, promotion_type int,
  so_item_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product_price (
  company_id bigint, merchant_id bigint, merchant_product_id bigint, purchase_price_with_tax decimal(18,2),
  purchase_price_without_tax decimal(18,2), sale_price_with_tax decimal(18,2), sale_price_without_tax decimal(18,2),
  store_id bigint, channel_code string, product_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion (
  id bigint, start_time string, end_time string, prom_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion_merchant (
  promotion_id bigint, company_id bigint, merchant_id bigint, merchant_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion_sku (
  promotion_id bigint, mp_id bigint, merchant_id bigint, store_merchant_id bigint, channel_code string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion_sku_inc (
  promotion_id bigint, mp_id bigint, merchant_id bigint, store_merchant_id bigint, channel_code string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_cut_price_record_inc (
  id bigint, ref_theme_id bigint, ref_inst_id bigint, cut_user_id bigint, cut_username string, mp_id bigint,
  channel_code string, merchant_id bigint, store_id bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_cut_price_inst_inc (
  id bigint, ref_theme_id bigint, have_cut_times int, company_id bigint, front_promotion_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_patch_groupon_inst (
  id bigint, ref_patch_groupon_theme bigint, status int, joined_members int, company_id bigint, create_time string,
  update_time string, channel_code string, mp_id bigint, prom_type int, front_promotion_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_activity_schedule_ref_inc (
  activity_id bigint, ref_theme bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- bill_type as text: BIPurchaseAmountAnalysisMonth keeps the purchases ('POI'), BIMerchantProductStockInc compares with 5
CREATE TABLE IF NOT EXISTS ods.ods_product_im_warehouse_stock_journal_record_inc (
  id bigint, warehouse_id bigint, warehouse_name string, warehouse_code string, product_id bigint, process_type int,
  bill_type string, bill_code string, stock_num decimal(12,4), merchant_id bigint, merchant_product_id bigint,
  im_warehouse_real_stock_id bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_im_store_warehouse_relation (
  company_id bigint, warehouse_id bigint, store_id bigint, store_name string, store_code string, channel_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by OrderTrackDaily: delivery order status log (do_status 1 accepted, 3 packing suspended, 5 packed,
-- 13 in delivery, 35 delivered)
CREATE TABLE IF NOT EXISTS ods.ods_oms_do_inc (
  company_id bigint, order_code string, do_status int, create_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by OrderTrackDaily: time limits in minutes (key_ ACCEPT_TIME, PICKING_TIME, DISTRIBUTION_TIME)
CREATE TABLE IF NOT EXISTS ods.ods_oms_so_baseinfo_item_config (
  company_id bigint, key_ string, value_ string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- dw.user, dw.mp, dw.opms, dw.content, dw.global, dw.insight, dw.merchant, dw.partner and dw.userbeh jobs
CREATE TABLE IF NOT EXISTS ods.ods_ouser_u_user (
  id bigint, username string, password string, create_time string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_uc_membership_level (
  id bigint, level_name string, growth_value bigint, member_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_uc_member_type (
  id bigint, member_type int, member_type_name string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_u_union_login (
  user_id bigint, oauth_source_system int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_uc_user_address (
  user_id bigint, company_id bigint, is_default int, country_code string, country_name string, province_code string,
  province_name string, city_code string, city_name string, region_code string, region_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_user_account (
  id bigint, entity_id bigint, type int, sub_type int, entity_type int, cumulate_amount decimal(18,2),
  used_amount decimal(18,2), balance_amount decimal(18,2), total_amount decimal(18,2)
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_user_account_flow_inc (
  user_account_id bigint, entity_id bigint, company_id bigint, type int, sub_type int, entity_type int,
  process_type int, account_process_type int, change_amount decimal(18,2), cumulate_amount decimal(18,2),
  total_amount decimal(18,2), balance_amount decimal(18,2), freezen_amount decimal(18,2),
  cashing_out_amount decimal(18,2), cashed_out_amount decimal(18,2), used_amount decimal(18,2), change_detail string,
  create_time string, update_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_user_account_process_type_config (
  name string, type int, sub_type int, entity_type int, process_type int, account_process_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_org_info (
  id bigint, parent_org_code string, org_code string, org_type int, org_sub_type int, org_name string,
  third_org_code string, data_source int, create_time string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_merchant_org_info (
  id bigint, org_id bigint, audit_status int, business_status int, business_period_begin string,
  business_period_end string, registered_deposit decimal(18,2), accounting_unit_id bigint, create_time string,
  company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_brand (
  id bigint, company_id bigint, name string, alias string, code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_front_merchant_product_rating (
  mp_id bigint, channel_code string, company_id bigint, rating_user_count bigint, positive_count bigint,
  moderate_count bigint, negative_count bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product_barcode (
  merchant_product_id bigint, merchant_id bigint, company_id bigint, type int, bar_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_mp_purchase_control (
  merchant_product_id bigint, company_id bigint, can_purchase int, merchant_id bigint, channel_code string, can_sale int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_prod_media (
  merchant_prod_id bigint, picture_url string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- colour and size attributes of merchant products: att_values is a comma list of codes, select_values and
-- added_values JSON arrays of {code, value}
CREATE TABLE IF NOT EXISTS ods.ods_product_mp_attribute (
  mp_id bigint, att_name_id bigint, company_id bigint, att_value string, att_values string, select_values string,
  added_values string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_attribute (
  id bigint, company_id bigint, name string, input_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_opms_purchase_order_inc (
  purchase_code string, source_code string, source_code_type int, purchase_merchant_code string,
  purchase_merchant_name string, supplier_code string, receive_store_id bigint, receive_store_code string,
  receive_store_name string, receive_warehouse_id bigint, receive_warehouse_code string,
  receive_warehouse_name string, receive_merchant_id bigint, receive_merchant_code string,
  receive_merchant_name string, receive_address_region_id bigint, receive_address_city_id bigint,
  receive_address_province_id bigint, receive_address_region string, receive_address_city string,
  receive_address_province string, is_foreign_trade int, cost_with_tax_amt decimal(18,2),
  cost_without_tax_amt decimal(18,2), cost_tax_amt decimal(18,2), exchange_rate decimal(18,4),
  cost_with_tax_bc_amt decimal(18,2), cost_without_tax_bc_amt decimal(18,2), cost_tax_bc_amt decimal(18,2),
  purchase_date string, audit_time string, expect_receive_date string, actual_receive_date string,
  complete_time string, order_status int, purchase_status int, company_id bigint, sale_with_tax_amt decimal(18,2),
  sale_without_tax_amt decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_opms_purchase_order_product_inc (
  purchase_code string, request_code string, request_product_id bigint, mp_id bigint, mp_code string, mp_name string,
  mp_barcode string, sale_without_tax_unit_amt decimal(18,2), sale_with_tax_unit_amt decimal(18,2), mp_type int,
  mp_brand_code string, mp_brand_name string, mp_conversion_rate decimal(18,4), category_id bigint,
  category_code string, category_name string, request_count decimal(12,4), purchase_count decimal(12,4),
  delivery_count decimal(12,4), receive_count decimal(12,4), storage_count decimal(12,4), return_count decimal(12,4),
  exchange_count decimal(12,4), cost_with_tax_amt decimal(18,2), cost_without_tax_amt decimal(18,2),
  cost_tax_amt decimal(18,2), exchange_rate decimal(18,4), cost_without_tax_bc_unit_amt decimal(18,2),
  cost_with_tax_bc_unit_amt decimal(18,2), cost_with_tax_bc_amt decimal(18,2), cost_without_tax_bc_amt decimal(18,2),
  cost_tax_bc_amt decimal(18,2), cost_tax_rate decimal(18,4), cost_with_tax_unit_amt decimal(18,2),
  cost_without_tax_unit_amt decimal(18,2), promotion_id bigint, promotion_name string, purchase_merchant_code string,
  purchase_merchant_name string, receive_store_id bigint, receive_store_code string, receive_store_name string,
  receive_warehouse_id bigint, receive_warehouse_code string, receive_warehouse_name string,
  receive_merchant_id bigint, receive_merchant_code string, receive_merchant_name string,
  expect_receive_date string, actual_receive_date string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_content_article (
  id bigint, article_title string, article_level string, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_content_question (
  id bigint, title string, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- content_type 1 article, 5 question (answer)
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_content_content_topic (
  content_id bigint, topic_id bigint, content_type int, user_id string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_content_content_channel (
  content_id bigint, channel_name string, content_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_paper (
  paper_no string, paper_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_paper_dept (
  paper_no string, dept_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_paper_disease (
  paper_no string, disease_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_disease_center_question (
  id bigint, question_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_disease_center_question_disease (
  question_id bigint, disease_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_redline (
  id bigint, company_id bigint, indicator_code string, default_redline_value string, default_alert_value string,
  data_type int, difference_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_redline_config (
  indicator_id bigint, company_id bigint, redline_value string, alertline_value string, effective_role string,
  effective_role_org_id bigint, setting_role string, setting_role_org_id bigint, warning_mailbox string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- faces seen by the store cameras (Insight): begin_time and end_time in epoch seconds
CREATE TABLE IF NOT EXISTS ods.ods_bi_insight_user_time_line_inc (
  insight_face_id string, begin_time bigint, end_time bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_insight_user (
  insight_face_id string, gender string, age_desc string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_user (
  id bigint, phone string, full_name string, virtual_service_num string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_education_info (
  partner_id bigint, school string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_profession_info (
  partner_id bigint, profession_code string, org_name string, dept_name string, title_name string,
  province_name string, city_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_work_experience (
  partner_id bigint, org_name string, dept_name string, title string, province_name string, city_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_association_info (
  partner_id bigint, association_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_partner_adept_disease (
  partner_id bigint, disease_name string, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_malll_consultation_service (
  partner_id bigint, service_name string, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- tracked events, the short names of the tracking SDK (cp current page, pp previous page, ev event code, tz time,
-- pri merchant product id, kw search keyword ...)
CREATE EXTERNAL TABLE IF NOT EXISTS ods.ods_bi_user_behavior_source_inc (
  id bigint, ak string, gu string, ln string, st string, os string, ss string, ip string, br string, lan string,
  fv string, ifj string, ifc string, brs string, cp string, pp string, pn string, pl string, chn string, sv string,
  ev int, et string, prn string, pri string, prp string, nt string, no string, tp string, otp string, kw string,
  ov string, sp string, pc string, lot string, pm string, mac string, oid string, dn string, lat string, prs string,
  pvi string, av string, prm string, si string, sn string, par string, tz string, company_id bigint, user_id bigint,
  fs int, if_in_merchant int, merchant_id bigint, store_id bigint, province_code string, province_name string,
  city_code string, city_name string, area_code string, area_name string, channel_code string, page_id string,
  x string, y string, module_type string, module_id string, module_content_id string, page_code string,
  task_code string, is_ab_test int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE
LOCATION '/flume/kafka/ads/user_behavior_source_inc';

CREATE TABLE IF NOT EXISTS ods.ods_cms_cms_module (
  id bigint, template_code string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: product comments (rate, is_add 1: a follow-up comment); BIMerchantProductDaily
-- counts them per product (mp_id) and channel, rate_flag 1 a positive one
CREATE TABLE IF NOT EXISTS ods.ods_front_sns_merchant_product_comment_inc (
  company_id bigint, user_id bigint, rate int, is_add int, mp_id bigint, channel_code string, rate_flag int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: presale orders (order_payment_status 2: deposit paid, 3: balance paid)
CREATE TABLE IF NOT EXISTS ods.ods_oms_so_presell (
  company_id bigint, user_id bigint, order_code string, order_payment_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: lottery draws
CREATE TABLE IF NOT EXISTS ods.ods_promotion_lottery_draw_record_inc (
  user_id bigint, company_id bigint, theme_ref_id bigint, front_promotion_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount: promotion payments
CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion_payment_record (
  user_id bigint, company_id bigint, promotion_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserChannel (BIUserIdentityMerge): patients and their diseases; BiPatient indexes them with their details
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient (
  id bigint, customer_user_id string, gender int, birthday date, stature string, weight string, is_married int,
  education_level_name string, province_name string, city_name string, blood_abo int, blood_rh int, phone string,
  name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_disease (
  patient_id bigint, disease_name string, disease_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- crm.report: the CRM tasks, their nodes and statistics (CrmImportMktConfig, from MySQL ouser), add-cart lists (bi),
-- the node user records (from MongoDB crm.mkt_task_node_record), and what the report reads beside them
CREATE TABLE IF NOT EXISTS ods.ods_ouser_mkt_task_statistics (
  id bigint, task_id bigint, node_id bigint, sms_count bigint, sms_success_count bigint, sms_fail_count bigint,
  wechat_count bigint, wechat_success_count bigint, wechat_fail_count bigint, coupon_count bigint, is_deleted int,
  company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_mkt_task (
  id bigint, task_name string, status int, task_type int, is_deleted int, company_id bigint, create_time string,
  update_time string, exec_start_time string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_mkt_task_node (
  id bigint, task_id bigint, node_code string, exec_start_time string, exec_end_time string, company_id bigint,
  depend_node_ids string, json_values string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_user_add_cart_mp (
  company_id string, user_id string, mp_id string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_mongo_mkt_node_user_record (
  task_id bigint, node_id bigint, node_code string, user_id bigint, ref_value string, status int, send_time string,
  company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_u_favorite (
  user_id bigint, entity_id bigint, entity_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_oms_so_coupon_inc (
  order_code string, user_id bigint, coupon_id bigint, coupon_code string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_promotion_coupon (
  id bigint, status int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_bi_user_level_change_log (
  user_id bigint, create_time string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- sales prediction (BIMerchantProductPredictionPlanDaily): the products of each forecast plan, its effective days and
-- its model
CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_sales_forecast_plan_product (
  company_id bigint, mp_id bigint, sales_forecast_plan_id bigint, sales_forecast_model_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_sales_forecast_plan (
  id bigint, company_id bigint, effective_start_dt string, effective_end_dt string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
CREATE TABLE IF NOT EXISTS ods.ods_bi_bi_sales_forecast_model (
  id bigint, company_id bigint, sales_forecast_model_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiPatient: a patient's risk factors, allergens (type 1 drug, 2 food, 3 environment), traumas, surgeries and
-- transfusions (reason 1-5)
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_risk_factor (
  patient_id bigint, smoking_status_name string, drinking_frequency_name string, eating_habit string,
  exercise_frequency_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_allergen (
  patient_id bigint, allergen_type int, allergen_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_trauma (
  patient_id bigint, trauma_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_surgery (
  patient_id bigint, surgery_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_transfuse (
  patient_id bigint, transfuse_reason int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiMedical: hospitals, their standard departments and their yearly rankings (rankYear per hospital name)
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_standard_medical_org (
  id bigint, org_name string, hospital_type_name string, hospital_level_name string, hospital_nature_name string,
  province_name string, city_name string, diseases string, org_rank int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_user_standard_org_dept (
  org_id bigint, standard_dept_second_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_cdss_d0312009 (
  name string, rankYear string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
