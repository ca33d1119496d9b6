-- Hive tables of the older adw database: text, fields split by \u0001, partitioned as SQLUtil writes them (env).
-- Columns in the order the job writes its DataFrame.
CREATE DATABASE IF NOT EXISTS adw;

-- BIMerchantProductBak (dw.mp); read by BIWarehouseStockBatchRecordInc
CREATE TABLE IF NOT EXISTS adw.bi_merchant_product (
  id bigint, merchant_id bigint, merchant_code string, merchant_name string, product_id bigint, chinese_name string,
  english_name string, product_chinese_name string, product_english_name string, ean_no string, product_code string,
  first_shelf_time string, create_time string, company_id bigint, code string, category_id bigint,
  category_name string, category_code string, full_id_path string, full_name_path string, first_category_id bigint,
  first_category_name string, brand_id bigint, brand_name string, brand_alias string, brand_code string,
  type_of_product int, parent_id bigint, is_test_merchant int, level_flag string, channel_code string,
  purchase_price_with_tax decimal(18,2), purchase_price_without_tax decimal(18,2), rating_user_count bigint,
  positive_count bigint, store_id bigint, can_sale int, price decimal(18,2), comment_count bigint, color string,
  size string, store_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantProduct and BIMerchantProductBak: merchants and stores of the older schema (is_test_merchant 1 marks a test merchant)
CREATE TABLE IF NOT EXISTS adw.bi_merchant (
  org_id bigint, org_code string, org_name string, is_test_merchant int, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantProductBak: price bands of a category (level_flag: the band's name)
CREATE TABLE IF NOT EXISTS adw.bi_category_level (
  category_id bigint, min_price decimal(18,2), max_price decimal(18,2), level_flag string, company_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
