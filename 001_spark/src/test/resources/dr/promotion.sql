-- Input rows of the dr.promotion jobs: env 'pm', day 2024-03-01, company 1, merchant 5, store 7, channel C1.
-- Promotion 50 (type 3) runs on 03-01 only, so its comparison window is 02-29 to 03-02. New user 100 pays order A in
-- it: product 900, 2 pieces for 10.00 (6.00 bought in), 2.00 of it the promotion's share; users 100 and 101 view
-- product 900 that day; two users cut its price, and one group buy of it succeeds. The product's and user 100's daily
-- figures of 02-29, 03-01 and 03-02 are given. Loaded by bin/spark-sql -f and by PromotionJobsTest.
insert overwrite table ods.ods_promotion_promotion partition (env='pm') (id, start_time, end_time, prom_type, company_id)
values (50, '2024-03-01 00:00:00', '2024-03-01 23:59:59', 3, 1);

insert overwrite table ods.ods_promotion_promotion_sku partition (env='pm')
(promotion_id, mp_id, merchant_id, store_merchant_id, channel_code, company_id)
values (50, 900, 5, 7, 'C1', 1);

insert overwrite table dws.dws_promotion_mp_sale partition (env='pm', dt='2024-03-01')
(promotion_id, mp_id, channel_code, merchant_id, store_id, company_id, sales_amount, sales_num, purchase_total_amount,
 new_user_num, discount_amount, order_amount, user_id, order_code, data_type, create_order_user_id)
values (50, '900', 'C1', 5, 7, 1, 10.00, 2, 6.00, 1, 2.00, 10.00, 100, 'A', '2', 100);

insert overwrite table dws.dws_promotion_user partition (env='pm', dt='2024-03-01')
(promotion_id, user_id, channel_code, merchant_id, store_id, company_id, is_new_user_order, sales_amount)
values (50, 100, 'C1', 5, 7, 1, 1, 10.00);

insert overwrite table dim.dim_promotion_merchant partition (env='pm') (promotion_id, company_id, merchant_id, store_id)
values (50, 1, 5, 7);

insert overwrite table dwd.dwd_trade_order_inc partition (env='pm', dt='2024-03-01')
(order_code, company_id, merchant_id, store_id, channel_code, is_leaf, is_create_order, is_pay_order, is_promotion_order,
 order_amount, user_id, is_new_user_order, order_status, promotion_id)
values ('A', 1, 5, 7, 'C1', 1, 1, 1, 1, 10.00, 100, 1, 1000, '50');

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='pm', dt='2024-03-01')
(id, order_code, company_id, merchant_id, store_id, channel_code, is_create_order, is_pay_order, is_promotion_order,
 is_new_user_order, product_item_num, product_item_amount, store_mp_id, mp_id, promotion_id, user_id)
values (11, 'A', 1, 5, 7, 'C1', 1, 1, 1, 1, 2, 10.00, 900, 900, '50', 100);

insert overwrite table dwd.dwd_trade_order_share_amount_inc partition (env='pm', dt='2024-03-01')
(so_item_id, order_code, amount_share_promotion, company_id)
values (11, 'A', 2.00, 1);

insert overwrite table dwd.dwd_promotion_item_inc partition (env='pm', dt='2024-03-01')
(promotion_id, order_code, store_mp_id, user_id, share_num, share_user_num, spell_group_user_num, bargain_count,
 company_id, so_item_id, type)
values (50, 'A', 900, 100, 1, 1, 0, 0, 1, 11, '1');

insert overwrite table dwd.dwd_user_behavior_inc partition (env='pm', dt='2024-03-01')
(company_id, mp_id, event_name, user_id, uid)
values (1, 900, 2, 100, 'u1'), (1, 900, 2, 101, 'u2');

insert overwrite table ods.ods_promotion_cut_price_record_inc partition (env='pm', dt='2024-03-01')
(ref_theme_id, mp_id, channel_code, merchant_id, store_id, company_id, cut_user_id)
values (50, 900, 'C1', 5, 7, 1, 100), (50, 900, 'C1', 5, 7, 1, 101);

insert overwrite table ods.ods_promotion_patch_groupon_inst partition (env='pm', dt='2024-03-01')
(ref_patch_groupon_theme, mp_id, channel_code, company_id, status)
values (50, 900, 'C1', 1, 3);

insert overwrite table ods.ods_product_merchant_product partition (env='pm') (id, company_id, merchant_id, store_id)
values (900, 1, 5, 7);

insert overwrite table ads.ads_merchant_product_daily partition (env='pm', dt='2024-02-29')
(id, company_id, merchant_id, store_id, channel_code, pv, uv, sales_order_num, sales_amount, purchase_total_amount,
 sale_user_num, sale_mp_num, order_user_num, discount_amount)
values (900, 1, 5, 7, 'C1', 4, 3, 2, 8.00, 5.00, 2, 3, 2, 1.00);

insert overwrite table ads.ads_merchant_product_daily partition (env='pm', dt='2024-03-01')
(id, company_id, merchant_id, store_id, channel_code, pv, uv, sales_order_num, sales_amount, purchase_total_amount,
 sale_user_num, sale_mp_num, order_user_num, discount_amount)
values (900, 1, 5, 7, 'C1', 6, 5, 1, 10.00, 6.00, 1, 2, 1, 2.00);

insert overwrite table ads.ads_merchant_product_daily partition (env='pm', dt='2024-03-02')
(id, company_id, merchant_id, store_id, channel_code, pv, uv, sales_order_num, sales_amount, purchase_total_amount,
 sale_user_num, sale_mp_num, order_user_num, discount_amount)
values (900, 1, 5, 7, 'C1', 2, 2, 1, 3.00, 2.00, 1, 1, 1, 0.50);

insert overwrite table ads.ads_user_daily partition (env='pm', dt='2024-02-29')
(company_id, user_id, merchant_id, store_id, channel_code, terminal_source, org_flag, pv, uv, sale_order_num,
 sale_amount, purchase_total_amount)
values (1, 100, 5, 7, 'C1', -1, 3, 1, 1, 1, 5.00, 3.00);

insert overwrite table ads.ads_user_daily partition (env='pm', dt='2024-03-01')
(company_id, user_id, merchant_id, store_id, channel_code, terminal_source, org_flag, pv, uv, sale_order_num,
 sale_amount, purchase_total_amount)
values (1, 100, 5, 7, 'C1', -1, 3, 2, 1, 1, 12.00, 7.00);

insert overwrite table ads.ads_user_daily partition (env='pm', dt='2024-03-02')
(company_id, user_id, merchant_id, store_id, channel_code, terminal_source, org_flag, pv, uv, sale_order_num,
 sale_amount, purchase_total_amount)
values (1, 100, 5, 7, 'C1', -1, 3, 1, 1, 0, 0.00, 0.00);

-- env 'pd': rows of the tables BIPromotionDaily and BIOrgPromotionDaily gather (what the affect and total jobs write)
insert overwrite table ads.ads_promotion_mp_affect_calc_daily partition (env='pd', dt='2024-03-01')
(promotion_id, merchant_id, store_id, channel_code, company_id, pv, uv, sales_order_num, sales_amount,
 purchase_total_amount, other_sales_amount, new_user_num, order_user_num, org_flag, data_type, calc_dt, calc_date_type,
 sales_num, create_order_user_num, discount_amount, promotion_pay_order_amount)
values (50, 5, 7, 'C1', 1, 4, 3, 2, 8.00, 5.00, 0.00, 0, 2, '3', '1', '2024-02-29', '0', 3, 2, 1.00, 0.00);

insert overwrite table ads.ads_promotion_user_affect_calc_daily partition (env='pd', dt='2024-03-01')
(promotion_id, merchant_id, store_id, channel_code, company_id, pv, uv, sales_order_num, sales_amount,
 purchase_total_amount, other_sales_amount, new_user_num, order_user_num, org_flag, data_type, calc_dt, calc_date_type)
values (50, 5, 7, 'C1', 1, 1, 1, 1, 5.00, 3.00, 5.00, 0, 1, '3', '3', '2024-02-29', '0');

insert overwrite table ads.ads_promotion_user_merchant_affect_calc_daily partition (env='pd', dt='2024-03-01')
(promotion_id, merchant_id, store_id, channel_code, company_id, pv, uv, sales_order_num, sales_amount,
 purchase_total_amount, other_sales_amount, new_user_num, order_user_num, org_flag, data_type, calc_dt, calc_date_type)
values (50, 5, 7, 'C1', 1, 1, 1, 1, 6.00, 3.00, 5.00, 0, 1, '3', '2', '2024-02-29', '0');

insert overwrite table ads.ads_promotion_total_daily partition (env='pd', dt='2024-03-01')
(company_id, channel_code, merchant_id, store_id, prom_type, prom_mp_sale_num, promotion_create_order_num, prom_mp_pv)
values (1, '-1', -1, -1, null, 2, 1, 2), (1, '-1', -1, -1, 3, 2, 1, 2);
