-- Hive tables of the dim database: text, fields split by \u0001, partitioned as SQLUtil writes them (env, and dt where
-- the job passes one). Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS dim;

-- BIMerchantPointProduct
CREATE TABLE IF NOT EXISTS dim.dim_point_mp (
  company_id bigint, merchant_product_id bigint, parent_id bigint, brand_id bigint, category_id bigint, can_sale int,
  pricing_mode int, point_conversion_time_type int, product_type int, total_num bigint, point bigint, amount decimal(18,2),
  start_date string, end_date string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- DimCmsPageInc
CREATE TABLE IF NOT EXISTS dim.dim_cms_page_inc (
  id bigint, name string, type int, create_time string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- DimEmployee
CREATE TABLE IF NOT EXISTS dim.dim_employee (
  guide_user_id bigint, mobile string, username string, password string, identity_card_name string, email string,
  remarks string, sex int, head_pic_url string, birthday string, employe_num string, user_id bigint,
  employee_bind_create_time string, create_time string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- ProductCategory
CREATE TABLE IF NOT EXISTS dim.dim_product_category (
  id bigint, company_id bigint, code string, name string, full_id_path string, full_name_path string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- RFMConfig
CREATE TABLE IF NOT EXISTS dim.dim_user_rfm_config (
  recency_days int, frequency int, frequency_time_type int, monetary decimal(18,2), monetary_time_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- SaleCommissionRuleWide
CREATE TABLE IF NOT EXISTS dim.dim_sale_commission_rule (
  company_id bigint, merchant_id bigint, status int, rule_code string, position_code string, sale_commission_type_rule string,
  mp_scope_type int, commission_type int, sale_commission_type int, audit_time string, effective_date string, expire_date string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- SysChannel
CREATE TABLE IF NOT EXISTS dim.dim_sys_channel (
  company_id bigint, channel_code string, channel_name string, channel_type int, channel_status int, on_or_off_line int,
  create_time string, update_time string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUser (read by dr.callback and the dw.order jobs; the user name is the second column, which its readers call name)
CREATE TABLE IF NOT EXISTS dim.dim_user (
  id bigint, name string, mobile string, email string, company_id bigint, create_time string, entity_type int,
  membership_level_type int, membership_level_code bigint, membership_level_name string, member_type int,
  member_type_name string, nick_name string, age int, country_code string, country_name string, province_code string,
  province_name string, city_code string, city_name string, region_code string, region_name string, head_pic_url string,
  sex int, channel_code int, update_time string, u_employee_id bigint, u_employee_bind_time string, source_type int,
  bound_store_id bigint, is_available int, is_deleted int,
  birthday string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProduct (read by CrawlerDataAnalyze)
CREATE TABLE IF NOT EXISTS dim.dim_mp (
  id bigint, merchant_id bigint, merchant_code string, merchant_name string, product_id bigint, chinese_name string,
  english_name string, product_chinese_name string, product_english_name string, bar_code string, code string,
  first_shelf_time string, create_time string, company_id bigint, category_id bigint, category_name string,
  category_code string, full_id_path string, full_name_path string, first_category_id string, first_category_name string,
  brand_id bigint, brand_name string, brand_alias string, brand_code string, type_of_product int, parent_id bigint,
  level_flag string, channel_code string, purchase_price_with_tax decimal(18,2), purchase_price_without_tax decimal(18,2),
  rating_user_count bigint, positive_count bigint, store_id bigint, can_sale int, comment_count bigint, color string,
  size string, store_name string, second_category_id string, second_category_name string, third_category_id string,
  third_category_name string, mmp_id bigint, can_purchase int, channel_name string, sale_price_with_tax decimal(18,2),
  sale_price_without_tax decimal(18,2), picture_url string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchant (dw.merchant); read by BIOrderInc and BIPromotionMerchant; BIShopGoodsAnalysisMonth counts a channel's
-- stores (channel_code, which BIMerchant does not write)
CREATE TABLE IF NOT EXISTS dim.dim_merchant (
  org_id bigint, parent_org_code string, org_code string, org_type int, org_sub_type int, org_name string,
  third_org_code string, data_source int, org_create_time string, merchant_org_info_id bigint,
  merchant_audit_status int, business_status int, business_period_begin string, business_period_end string,
  registered_deposit decimal(18,2), merchant_accounting_unit_id bigint, merchant_create_time string,
  company_id bigint, store_org_info_id bigint, store_audit_status int, store_accounting_unit_id bigint,
  store_type int, logo_url string, staff_nums int, country_code string, country_name string, province_code string,
  province_name string, city_code string, city_name string, region_code string, region_name string,
  detail_address string, `desc` string, business_state int, business_license_url string, sign_url string,
  longitude string, latitude string, service_type int, store_create_time string, merchant_id bigint, channel_code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotion
CREATE TABLE IF NOT EXISTS dim.dim_promotion (
  id bigint, start_time string, end_time string, prom_type int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionMerchant
CREATE TABLE IF NOT EXISTS dim.dim_promotion_merchant (
  promotion_id bigint, company_id bigint, merchant_id bigint, store_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIPromotionSku
CREATE TABLE IF NOT EXISTS dim.dim_promotion_sku (
  promotion_id bigint, mp_id bigint, merchant_id bigint, store_merchant_id bigint, channel_code string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIUserMembershipLevel (dw.user): growth_range "<growth_value>~<next level's growth_value, -1 for the top>"
CREATE TABLE IF NOT EXISTS dim.dim_user_membership_level (
  id bigint, level_name string, growth_value bigint, growth_range string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
