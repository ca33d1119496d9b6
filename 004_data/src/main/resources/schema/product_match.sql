-- The merchant's own products, sales, comments and keyword dictionary as 001_spark's ProductMatch reads them
-- (databases product, oms, front and proxy; only the columns it reads).
CREATE DATABASE IF NOT EXISTS product DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS oms DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS front DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS proxy DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS product.product (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code varchar(64), ref_id bigint, merchant_id bigint, is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS product.product_info (
  id bigint NOT NULL PRIMARY KEY,
  chinese_name varchar(255), place_origin_name varchar(128), category_id bigint, is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS product.merchant_product_price (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  merchant_product_id bigint, market_price decimal(18,2), is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS product.category (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  category_code varchar(64), name varchar(128), full_name_path varchar(512), first_category_id bigint,
  is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS oms.so_item (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  product_id bigint, mp_id bigint, product_item_num decimal(18,2), update_time datetime, brand_name varchar(128),
  is_deleted tinyint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS front.sns_merchant_product_comment (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mp_id bigint, rate_flag int, comment_type int, update_time datetime, is_deleted tinyint NOT NULL DEFAULT 0
);

-- keywords with their part of speech (WordPOS names) and synonyms
CREATE TABLE IF NOT EXISTS proxy.t_base_keyword (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  keyword varchar(128), pos varchar(16), wsd varchar(64), vector text, synonyms varchar(512), antonyms varchar(512),
  entropy float
);
