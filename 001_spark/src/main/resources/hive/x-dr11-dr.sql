-- BIMpCommentDaily (TableNameContants.BI_MP_COMMENT_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_mp_comment_daily (
  merchant_id bigint, company_id bigint, mp_id bigint, terminal_source int, outer_source string, inner_source int,
  guide_source int, rate_flag int, rate_num bigint
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantProductIncDaily (TableNameContants.BI_MP_INC_DAILY): new products per merchant, brand and category
CREATE TABLE IF NOT EXISTS dr.bi_merchant_product_inc_daily (
  merchant_id bigint, merchant_code string, merchant_name string, company_id bigint, category_id bigint,
  category_name string, category_code string, full_id_path string, full_name_path string, first_category_id string,
  first_category_name string, brand_id bigint, brand_name string, brand_alias string, brand_code string,
  new_mp_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- read by BIMerchantChannelDaily under this name: the per-merchant user counts of a day
CREATE TABLE IF NOT EXISTS dr.user_daily (
  company_id bigint, parent_merchant_id bigint, parent_merchant_name string, merchant_id bigint, merchant_name string,
  terminal_source int, uv bigint, order_user_num bigint, pay_user_num bigint, is_leaf int, user_num_type int, pv bigint,
  two_hop_num bigint, new_user_count bigint, old_user_count bigint, pay_order_num bigint,
  pay_order_amount decimal(18, 2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BIMerchantChannelDaily (TableNameContants.BI_MERCHANT_CHANNEL_DAILY)
CREATE TABLE IF NOT EXISTS dr.bi_merchant_channel_daily (
  pay_order_num bigint, pay_order_amount decimal(18, 2), pay_user_num bigint, order_user_num bigint,
  new_user_count bigint, old_user_count bigint, terminal_source int, merchant_id bigint, merchant_name string,
  parent_merchant_id bigint, parent_merchant_name string, pv bigint, uv bigint, two_hop_num bigint, user_num_type int,
  company_id bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
