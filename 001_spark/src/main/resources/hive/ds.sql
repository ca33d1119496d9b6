-- Hive tables of the ds database (the older schema): text, fields split by \u0001, partitioned by env (and dt where a
-- job reads one day). Columns are those the jobs read (BIUserInc, BIMerchantProductInc); load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS ds;

-- company_id is text here (BIUserInc reads it as a string and may replace it per identity type)
CREATE TABLE IF NOT EXISTS ds.u_user_inc (
  id bigint, username string, mobile string, telephone string, email string, address string, company_id string,
  platform_id int, create_time string, merchant_id bigint, is_deleted int, identity_type_code int,
  merchant_name string, merchant_flag int, parent_merchant_id bigint, parent_merchant_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.uc_user_membership_level (
  entity_id bigint, company_id bigint, entity_type int, membership_level_type int, membership_level_code string,
  is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.uc_membership_level (
  level_code string, level_name string, member_type int, company_id bigint, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.uc_member_type (
  member_type int, member_type_name string, company_id bigint, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.u_union_login (
  user_id bigint, oauth_username string, oauth_source_system int, is_deleted int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.merchant_product_inc (
  id bigint, merchant_id bigint, product_id bigint, chinese_name string, english_name string,
  first_shelf_time string, create_time string, company_id bigint, code string, management_state int,
  bar_code string, type_of_product int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.product (
  id bigint, company_id bigint, chinese_name string, english_name string, ean_no string, code string,
  category_tree_node_id bigint, brand_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- full_id_path and full_name_path: '-' separated from the root ("0-12-34")
CREATE TABLE IF NOT EXISTS ds.category (
  id bigint, company_id bigint, name string, code string, full_id_path string, full_name_path string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.brand (
  id bigint, company_id bigint, name string, alias string, code string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ds.merchant (
  id bigint, company_id bigint, merchant_code string, name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMpCommentDaily: product comments of the older schema (check_flag 0 or 2 counts)
CREATE TABLE IF NOT EXISTS ds.sns_merchant_product_comment_inc (
  company_id bigint, merchant_id bigint, mp_id bigint, order_code string, rate_flag int, is_deleted int,
  is_available int, check_flag int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
