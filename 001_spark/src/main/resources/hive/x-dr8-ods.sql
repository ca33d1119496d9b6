-- UserBehaviorCount, UserBehaviorCountFull: product comments (rate, is_add 1: a follow-up comment)
CREATE TABLE IF NOT EXISTS ods.ods_front_sns_merchant_product_comment_inc (
  company_id bigint, user_id bigint, rate int, is_add int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: presale orders (order_payment_status 2: deposit paid, 3: balance paid)
CREATE TABLE IF NOT EXISTS ods.ods_oms_so_presell (
  company_id bigint, user_id bigint, order_code string, order_payment_status int
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount, UserBehaviorCountFull: lottery draws
CREATE TABLE IF NOT EXISTS ods.ods_promotion_lottery_draw_record_inc (
  user_id bigint, company_id bigint, theme_ref_id bigint, front_promotion_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- UserBehaviorCount: promotion payments
CREATE TABLE IF NOT EXISTS ods.ods_promotion_promotion_payment_record (
  user_id bigint, company_id bigint, promotion_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiUserChannel (BIUserIdentityMerge): patients and their diseases
CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient (
  id bigint, customer_user_id string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS ods.ods_ddjk_health_patient_disease (
  patient_id bigint, disease_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
