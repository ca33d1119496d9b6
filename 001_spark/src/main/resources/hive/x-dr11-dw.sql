-- read by BIMpCommentDaily (paid orders' sources); the same columns as UserDaily's reading of it
CREATE TABLE IF NOT EXISTS dw.bi_order_inc (
  company_id bigint, parent_merchant_id bigint, parent_merchant_name string, merchant_id bigint, merchant_name string,
  terminal_source int, user_id bigint, is_create_order int, is_pay_order int, is_leaf int, is_new_user_order int,
  order_amount decimal(18, 2), order_code string, is_logistics_order int, is_outer_order int, is_owner_order int,
  outer_source string, inner_source int, guide_source int, member_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
