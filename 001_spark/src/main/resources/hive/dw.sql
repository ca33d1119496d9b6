-- Hive tables of the dw database (the older schema): text, fields split by \u0001, partitioned by env and dt.
CREATE DATABASE IF NOT EXISTS dw;

-- read by BIGlobalFlowDaily (paid order lines)
CREATE TABLE IF NOT EXISTS dw.bi_order_item_inc (
  order_code string, company_id bigint, terminal_source int, is_pay_order int, product_item_num bigint,
  product_item_amount decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
