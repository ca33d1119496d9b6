-- Hive tables of the ods database: text, fields split by \u0001, partitioned by env (and dt where a job reads one day).
-- Columns are those the jobs read. Load with bin/spark-sql -f (001_spark's tests load every file of this folder).
CREATE DATABASE IF NOT EXISTS ods;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product (
  id bigint, company_id bigint, merchant_product_id bigint, parent_id bigint, brand_id bigint, category_id bigint,
  can_sale int, data_type int, store_id bigint, code string, spu_id bigint, medical_name string, medical_standard string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_merchant_product_price_point (
  company_id bigint, merchant_product_id bigint, date_type int, total_num int, point bigint, amount decimal(18,2),
  start_date string, end_date string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_store_org_info (
  company_id bigint, org_id bigint, pricing_mode int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_cms_cms_page_inc (
  id bigint, name string, type int, create_time string, company_id bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_cdss_lable (
  lable_code string, lable_name string, lable_libary_code string, delte_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_u_user_identity (
  user_id bigint, company_id bigint, u_employee_id bigint, u_employee_bind_time string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ouser_employee (
  id bigint, mobile string, username string, password string, identity_card_name string, email string, remarks string,
  sex int, head_pic_url string, birthday string, employe_num string, create_time string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_product_category (
  id bigint, company_id bigint, code string, name string, full_id_path string, full_name_path string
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
  create_time string, update_time string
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
  id bigint, topic_name string, topic_level int, delete_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- MySQL bi.product_match_result_message (ProductMatch's matches) copied by day; read by CrawlerDataAnalyze
CREATE TABLE IF NOT EXISTS ods.ods_product_match_result_message (
  id bigint, jobid string, batchId string, productId bigint, productName string, productCode string, merchantCode string,
  merchantName string, proBrands string, proPrice decimal(18,2), proAvgCount double, proTotalCount string,
  proAvgPing double, proTotalPing double, opponProductCode string, opponProductName string, oppoPrice double,
  opponImageUrl string, opponSiteId int, oppoAvgCount double, oppoTotalCount string, oppoAvgPing double,
  oppoTotalPing double, score float, remarks string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
