-- Hive tables of the dwd database: text, fields split by \u0001, partitioned as SQLUtil writes them (env, and dt where
-- the job passes one). Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS dwd;

-- BIOrderInc (read by dr.callback)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_inc (
  order_code string, parent_order_code string, is_leaf int, user_id bigint, merchant_id bigint,
  order_amount decimal(18, 2), product_amount decimal(18, 2), tax_amount decimal(18, 2), order_status int,
  order_payment_type int, order_payment_status int, order_payment_confirm_date string, order_delivery_fee decimal(18,
  2), order_paid_by_coupon decimal(18, 2), order_promotion_discount decimal(18, 2), order_give_points bigint,
  order_cance_operate_type int, order_delivery_method_id bigint, order_source int, order_channel int,
  order_promotion_status int, order_logistics_time string, order_delete_status int, create_time string,
  company_id bigint, order_before_amount decimal(18, 2), order_before_delivery_fee decimal(18, 2),
  out_order_code string, source_code string, order_type int, username string, mobile string, email string,
  is_create_order int, is_pay_order int, is_logistics_order int, is_outer_order int, is_owner_order int,
  is_new_user_order int, terminal_source int, outer_source string, inner_source int, guide_source int,
  product_item_num bigint, order_item_num bigint, payment_time string, store_id bigint, channel_code string,
  channel_name string, province_code string, province_name string, city_code string, city_name string,
  area_code string, area_name string, create_order_province_code string, create_order_province_name string,
  create_order_city_code string, create_order_city_name string, create_order_area_code string,
  create_order_area_name string, merchant_name string, store_name string, guide_user_id bigint,
  is_promotion_order int, promotion_id string, third_user_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderItemInc (read by dr.callback)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_item_inc (
  order_code string, user_id bigint, merchant_id bigint, product_id bigint, mp_id bigint,
  product_item_amount decimal(18, 2), product_item_currency string, product_item_currency_rate decimal(18, 4),
  product_item_num bigint, product_cname string, product_pic_path string, product_sale_type int,
  product_price_original decimal(18, 2), product_price_market decimal(18, 2), product_price_sale decimal(18, 2),
  product_tax_amount decimal(18, 2), buy_type int, pm_give_points bigint, product_gross_weight decimal(18, 4),
  create_time string, update_time string, company_id bigint, parent_order_code string,
  product_item_before_amount decimal(18, 2), code string, third_merchant_product_code string, unit string,
  product_price_before_final decimal(18, 2), comment_status int, brand_id bigint, brand_name string,
  category_id bigint, category_name string, whole_category_name string, series_parent_id bigint,
  relation_mp_id bigint, type int, bar_code string, username string, mobile string, email string,
  is_create_order int, is_pay_order int, order_channel int, is_new_user_order int, terminal_source int,
  outer_source string, inner_source int, guide_source int, is_user_first_product int, store_id bigint,
  channel_code string, channel_name string, merchant_name string, store_name string,
  purchase_total_amount decimal(18, 2), id bigint, guide_user_id bigint, is_no_promotion_sale int,
  store_mp_id bigint, is_promotion_order int, promotion_id string, order_source int,
  amount_share_promotion decimal(18, 2), third_user_id string, service_shop_id bigint, sku_id string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIContent (read by dr.content's BIContentProfile)
CREATE TABLE IF NOT EXISTS dwd.dwd_content_profile (
  company_id bigint, factlabelcodes_search string, content_id bigint, content_topic1 string, content_topic2 string,
  content_topic3 string, content_topic4 string, content_topic5 string, content_topic6 string, content_topic7 string,
  content_topic8 string, content_topic9 string, content_topic10 string, content_topic11 string,
  content_topic12 string, content_topic13 string, content_topic14 string, content_topic15 string,
  content_topic16 string, content_topic17 string, content_topic18 string, content_topic19 string,
  content_topic20 string, content_level string, content_disease string, paper_disease string, paper_dept string,
  refute_rumour string, answer_topic1 string, answer_topic2 string, answer_topic3 string, answer_topic4 string,
  answer_topic5 string, answer_topic6 string, answer_topic7 string, answer_topic8 string, answer_topic9 string,
  answer_topic10 string, answer_topic11 string, answer_topic12 string, answer_topic13 string, answer_topic14 string,
  answer_topic15 string, answer_topic16 string, answer_topic17 string, answer_topic18 string, answer_topic19 string,
  answer_topic20 string, answer_disease string, content_title string, content_type string, paper_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderRecordInc
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_record_inc (
  company_id bigint, order_code string, user_id bigint, payment_channel string, mobile string, amount decimal(18,2),
  is_pay_order int, is_leaf int, order_source int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderReturnInc (its readers call the membership level code and name level_code and level_name)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_return_inc (
  parent_order_code string, order_code string, user_id bigint, merchant_id bigint, merchant_name string,
  return_status int, refund_status int, actual_return_amount decimal(18,2), apply_return_amount decimal(18,2),
  service_user_id bigint, freight decimal(18,2), create_time string, update_time string, company_id bigint, type int,
  order_create_time string, return_code string, is_return_freight int, distributor_id bigint, source int,
  compensatory_amount decimal(18,2), out_order_code string, username string, mobile string, email string,
  level_code bigint, level_name string, member_type int, store_id bigint, channel_code string, channel_name string,
  store_name string, terminal_source int, return_reason string, return_reason_id bigint, id bigint,
  completion_time string, is_completion_order int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderReturnItemInc (merchant_name, which it does not write, is read by BIOrderReturnRankDaily)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_return_item_inc (
  return_id bigint, order_code string, merchant_id bigint, mp_id bigint, product_price_final decimal(18,2),
  product_item_num int, piecework_unit string, product_total_amount decimal(18,2), return_product_item_num int,
  amount_share_actual_return decimal(18,2), product_cname string, create_time string, update_time string,
  company_id bigint, product_pic_path string, so_item_id bigint, product_price_sale decimal(18,2), buy_type int,
  product_price_settle decimal(18,2), code string, brand_name string, brand_id bigint,
  apply_return_amount decimal(18,2), actual_return_amount decimal(18,2), username string, mobile string,
  email string, level_code bigint, level_name string, member_type int, store_mp_id bigint, store_id bigint,
  store_name string, return_reason string, province_code string, province_name string, city_code string,
  city_name string, area_code string, area_name string, category_id bigint, category_name string,
  channel_code string, channel_name string, data_dt string, return_status int, is_completion_order int,
  merchant_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIOrderShareAmountInc
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_order_share_amount_inc (
  so_item_id bigint, order_code string, amount decimal(18,2), amount_share_promotion decimal(18,2),
  amount_share_coupon decimal(18,2), order_referral_amount decimal(18,2), pm_used_points bigint,
  pm_used_money decimal(18,2), pm_paid_by_account decimal(18,2), amount_share_delivery_fee decimal(18,2),
  company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserOrderAttributeInc (data_type: 1 company, 2 channel, 3 merchant, 4 store, 5 channel and merchant)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_user_first_pay_order_inc (
  user_id bigint, first_order_code string, first_order_time string, company_id bigint, channel_code string,
  merchant_id bigint, store_id bigint, data_type bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserOrderRecordInc
CREATE TABLE IF NOT EXISTS dwd.dwd_user_user_order_record_inc (
  company_id bigint, user_id bigint, channel_code string, channel_name string, terminal_source int,
  has_create_order int, has_pay_order int, has_logistics_order int, register_time string,
  first_create_order_time string, first_pay_order_time string, first_logistics_order_time string,
  last_create_order_time string, last_pay_order_time string, last_logistics_order_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserProductAttributeInc (dw.mp); read by BIOrderItemInc
CREATE TABLE IF NOT EXISTS dwd.dwd_user_first_pay_mp_inc (
  user_id bigint, first_product_id bigint, first_product_time string, company_id bigint, order_code string,
  channel_code string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserBehavior (dw.userbeh); read by BIOrderInc and BIOrderReturnInc
CREATE TABLE IF NOT EXISTS dwd.dwd_user_behavior_inc (
  id bigint, app_key string, guid string, if_new_customer string, terminal_source int, os string, screen_size string,
  ip string, browser string, language string, flash_version string, if_support_java string,
  if_support_cookie string, browser_size string, cur_page string, pre_page string, page_name string,
  product_line string, channel string, sdk_version string, event_name int, event_type string, category_name string,
  product_name string, mp_id bigint, brand_name string, brand_id bigint, product_price string, category_id bigint,
  network_type string, network_operator string, target_page string, order_total_price string, keyword string,
  os_version string, ship_price string, product_count string, longitude string, payment_method string,
  mac_addr_or_cell_id string, order_code string, device_name string, latitude string, products string,
  mp_vid string, app_version string, product_num string, merchant_store_id string, merchant_store_name string,
  params string, create_time string, company_id bigint, user_id bigint, username string, mobile string,
  email string, membership_level_type int, membership_level_code bigint, membership_entity_id bigint,
  membership_entity_type int, membership_level_name string, member_type int, member_type_name string,
  nick_name string, flow_source int, outer_source string, merchant_id bigint, if_in_merchant int,
  merchant_name string, uid string, guide_source int, add_cart_source int, submit_order_source int, time_flag int,
  store_id bigint, province_code string, province_name string, city_code string, city_name string,
  area_code string, area_name string, store_name string, channel_code string, channel_name string,
  flow_source_name string, flow_type string, guide_from_keyword string, session_id int, page_id bigint,
  x decimal(18,2), y decimal(18,2), module_type string, module_id string, module_content_id string, page_code string,
  task_code string, is_ab_test int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionCutPriceRecordInc
CREATE TABLE IF NOT EXISTS dwd.dwd_promotion_cut_price_record_inc (
  id bigint, ref_theme_id bigint, ref_inst_id bigint, cut_user_id bigint, cut_username string, mp_id bigint,
  channel_code string, merchant_id bigint, store_id bigint, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionItemInc
CREATE TABLE IF NOT EXISTS dwd.dwd_promotion_item_inc (
  promotion_id bigint, order_code string, store_mp_id bigint, user_id bigint, share_num int, share_user_num int,
  spell_group_count int, spell_group_user_num int, bargain_count int, bargain_user_num int, company_id bigint,
  type string, data_dt string, so_item_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionPatchGrouponInstInc
CREATE TABLE IF NOT EXISTS dwd.dwd_promotion_patch_groupon_inst_inc (
  id bigint, ref_patch_groupon_theme bigint, status int, joined_members int, company_id bigint, create_time string,
  update_time string, channel_code string, mp_id bigint, prom_type int, front_promotion_type int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIWarehouseStockJournalRecordInc (bill_type as text: BIMerchantProductWarehouseStockDaily's purchases are 'POI')
CREATE TABLE IF NOT EXISTS dwd.dwd_stock_record_inc (
  warehouse_id bigint, warehouse_name string, warehouse_code string, process_type int, bill_type string,
  bill_code string, merchant_id bigint, merchant_product_id bigint, im_warehouse_real_stock_id bigint,
  company_id bigint, merchant_code string, merchant_name string, merchant_product_name string, code string,
  bar_code string, category_id bigint, category_name string, first_category_id bigint, first_category_name string,
  second_category_id bigint, second_category_name string, third_category_id bigint, third_category_name string,
  brand_id bigint, brand_name string, parent_id bigint, purchase_price_with_tax decimal(18,2),
  purchase_price_without_tax decimal(18,2), stock_num decimal(12,4), change_stock_num decimal(12,4),
  change_stock_amount_with_tax decimal(18,2), change_stock_amount_without_tax decimal(18,2),
  freeze_stock_num decimal(12,4), freeze_stock_amount_with_tax decimal(18,2),
  freeze_stock_amount_without_tax decimal(18,2), store_id bigint, store_name string, store_code string,
  channel_code string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIWarehouseStockBatchRecordInc (its reader BIInventoryBatchStockInc calls the merchant, product and real-stock
-- ids target_merchant_id, target_merchant_product_id and inventory_id)
CREATE TABLE IF NOT EXISTS dwd.dwd_stock_batch_record_inc (
  warehouse_id bigint, warehouse_name string, warehouse_code string, product_id bigint, process_type int,
  bill_type int, bill_code string, stock_num decimal(12,4), target_merchant_id bigint,
  target_merchant_product_id bigint, inventory_id bigint, batch_id bigint, batch_code string, company_id bigint,
  produce_time string, due_date string, manufacturer string, produce_batch string, batch_create_time string,
  target_merchant_code string, target_merchant_name string, first_category_id bigint, first_category_name string,
  brand_id bigint, brand_name string, parent_id bigint, purchase_price_with_tax decimal(18,2),
  purchase_price_without_tax decimal(18,2), change_stock_num decimal(12,4), change_stock_amount_with_tax decimal(18,2),
  change_stock_amount_without_tax decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIInventoryBatchStockInc
CREATE TABLE IF NOT EXISTS dwd.dwd_stock_inventory_stock_inc (
  batch_id bigint, company_id bigint, batch_code string, merchant_id bigint, warehouse_id bigint,
  merchant_product_id bigint, target_inventory_id bigint, batch_create_time string, stock_num decimal(12,4),
  stock_amount_with_tax decimal(18,2), stock_amount_without_tax decimal(18,2), stock_age int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductStockInc
CREATE TABLE IF NOT EXISTS dwd.dwd_stock_mp_stock_inc (
  company_id bigint, merchant_id bigint, warehouse_id bigint, merchant_product_id bigint,
  merchant_product_name string, first_category_id bigint, first_category_name string, brand_id bigint,
  brand_name string, parent_id bigint, purchase_price_with_tax decimal(18,2), purchase_price_without_tax decimal(18,2),
  purchase_price_with_tax_total decimal(18,2), purchase_price_without_tax_total decimal(18,2),
  stock_num decimal(12,4), stock_amount_with_tax decimal(18,2), stock_amount_without_tax decimal(18,2),
  stock_age double, change_stock_num decimal(12,4), change_out_stock_num decimal(12,4),
  change_in_stock_num decimal(12,4), purchase_stock_num decimal(12,4), category_id bigint, category_name string,
  last_change_in_stock_dt string, last_change_in_stock_num decimal(12,4)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserAccount (dw.user)
CREATE TABLE IF NOT EXISTS dwd.dwd_user_account (
  company_id bigint, user_id bigint, user_account_id bigint, type int, sub_type int, entity_type int,
  nick_name string, mobile string, member_level_id bigint, member_level_name string, cumulate_amount decimal(18,2),
  used_amount decimal(18,2), balance_amount decimal(18,2), total_amount decimal(18,2)
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserAccountRecordDaily (dw.user)
CREATE TABLE IF NOT EXISTS dwd.dwd_user_account_record_inc (
  company_id bigint, user_id bigint, user_account_id bigint, type_name string, type int, sub_type int,
  entity_type int, process_type int, account_process_type int, member_level_name string,
  change_amount decimal(18,2), cumulate_amount decimal(18,2), total_amount decimal(18,2),
  balance_amount decimal(18,2), freezen_amount decimal(18,2), cashing_out_amount decimal(18,2),
  cashed_out_amount decimal(18,2), used_amount decimal(18,2), change_detail string, create_time string,
  update_time string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BICategoryLevel (dw.mp): price bands per category; read by BIMerchantProduct
CREATE TABLE IF NOT EXISTS dwd.dwd_mp_category_level (
  category_id bigint, min_price decimal(18,2), max_price decimal(18,2), level_flag string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPurchaseOrderInc (dw.opms)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_purchase_order_inc (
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
  complete_time string, order_status int, is_audited int, is_completed int, purchase_status int, company_id bigint,
  sale_with_tax_amt decimal(18,2), sale_without_tax_amt decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPurchaseOrderProductInc (dw.opms)
CREATE TABLE IF NOT EXISTS dwd.dwd_trade_purchase_order_mp_inc (
  purchase_code string, request_code string, request_product_id bigint, mp_id bigint, code string, mp_name string,
  bar_code string, sale_without_tax_unit_amt decimal(18,2), sale_with_tax_unit_amt decimal(18,2), mp_type int,
  brand_code string, brand_name string, conversion_rate decimal(18,4), first_category_id string,
  first_category_name string, second_category_id string, second_category_name string, third_category_id string,
  third_category_name string, category_id bigint, category_code string, category_name string,
  request_count decimal(12,4), purchase_count decimal(12,4), delivery_count decimal(12,4),
  receive_count decimal(12,4), storage_count decimal(12,4), return_count decimal(12,4),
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

-- BIIndicatorWarning (dw.global)
CREATE TABLE IF NOT EXISTS dwd.dwd_flow_indicator_warning (
  company_id bigint, indicator_code string, default_redline_value string, redline_value string,
  default_alert_value string, alertline_value string, effective_role string, effective_role_org_id bigint,
  setting_role string, setting_role_org_id bigint, data_type string, difference_type int, warning_mailbox string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPartnerUser (dw.partner); BIPartnerProfile reads its rows as doctors (doctor_id, company_id a number)
CREATE TABLE IF NOT EXISTS dwd.dwd_user_partner (
  doctor_id bigint, phone string, full_name string, virtual_service_num string, dept_name string, title_name string,
  org_name string, province_name string, city_name string, work_exp string, school string, association_name string,
  disease_name string, open_service string, company_id bigint, factlabelcodes_search string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- crm.report: CrmTaskReportPrepareData (analysis nodes, their users' orders, add-cart and favourite products),
-- DwdCrmTaskNodeUserReport (node user records) and CrmTaskReportCalc (member level-ups)
CREATE TABLE IF NOT EXISTS dwd.dwd_user_crm_task_analysis_node (
  task_id bigint, node_id bigint, exec_start_time string, exec_end_time string, analysis_node_id bigint,
  analysis_node_code string, touch_node_id bigint, touch_node_code string, analysis_node_value string, analysis_temp string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS dwd.dwd_user_crm_task_analysis_user_order (
  node_id bigint, user_id bigint, order_code string, order_amount decimal(18,2), is_pay_order int,
  order_payment_status int, is_new_user_order int, product_item_num bigint, province_name string, city_name string,
  area_name string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS dwd.dwd_user_addcart_favorite_mp (
  user_id bigint, mp_id bigint, data_type int, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS dwd.dwd_user_mkt_node_user_record (
  task_id bigint, node_id bigint, node_code string, user_id bigint, ref_value string, status int, send_time string,
  company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS dwd.dwd_user_crm_user_level_up_analysis (
  node_id bigint, user_id bigint, nickname string, mobile string, user_level_code string, is_level_up bigint,
  company_id bigint, growth_value bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- crm.UserPreferDataCalc: each preference (rt 1 brand, 2 category, 3 buying power, 4 terminal, 5 payment) of a day
CREATE TABLE IF NOT EXISTS dwd.dwd_user_user_prefer_calc (
  company_id bigint, ref_name string, ref_value decimal(18,2), data_dt string
) PARTITIONED BY (env string, rt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- sales prediction: BIMerchantProductPredictionPlanDaily's features of each planned product and day (read by
-- XGBoostSalesPrediction and BIExpSmoothingDaily)
CREATE TABLE IF NOT EXISTS dwd.dwd_mp_merchant_product_prediction_plan_inc (
  company_id bigint, mp_id bigint, mode_code string, plan_id bigint, predict_dt string, price string, is_promotion int,
  is_regular_product bigint, positive_count string, comments string, color string, size string, price_elastic string,
  is_new_product int, brand_id bigint, brand_name string, category_id bigint, category_name string, store_id bigint,
  store_name string, merchant_id bigint, merchant_name string, data_dt string, promotion_level string, festival string,
  weekday string, month string, season string, weather string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
