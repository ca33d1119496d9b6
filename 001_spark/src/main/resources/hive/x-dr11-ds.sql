-- BIMpCommentDaily: product comments of the older schema (check_flag 0 or 2 counts)
CREATE TABLE IF NOT EXISTS ds.sns_merchant_product_comment_inc (
  company_id bigint, merchant_id bigint, mp_id bigint, order_code string, rate_flag int, is_deleted int,
  is_available int, check_flag int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
