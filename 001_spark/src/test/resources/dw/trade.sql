-- Input rows of the dw.order and dw.promotion jobs: env 'trade', day 2024-03-01 (history on 2024-02-29), company 1.
-- Orders SO1 (user 100, paid on the day, created the day before, two items, groupon and promotion 11), SO2 (no user,
-- cash on delivery, outer order, bargain), SO3 (not a leaf) and SO4 (user 101, payment type 7, seckill 31).
-- Loaded by bin/spark-sql -f and by the dw tests of 001_spark.
insert overwrite table ods.ods_bi_sys_channel partition (env='trade') (company_id, channel_code, channel_name, version_no)
values (1, 'C1', 'shop', 1);

insert overwrite table ods.ods_oms_so_inc partition (env='trade', dt='2024-03-01')
(order_code, parent_order_code, is_leaf, user_id, merchant_id, store_id, company_id, order_amount, currency_rate,
 order_payment_type, order_payment_confirm_date, order_source, order_channel, order_logistics_time, create_time,
 out_order_code, source_code, sys_source, good_receiver_province_code, good_receiver_city_code,
 good_receiver_area_code, third_user_id)
values
('SO1', 'P1', 1, 100, 10, 20, 1, 100.00, 0.15, 1, '2024-03-01 10:00:00', 1, 2, '2024-03-01 12:00:00',
 '2024-02-29 09:00:00', null, '41', 'C1', '11', '1101', '110101', 'T1'),
('SO2', 'P2', 1, null, 10, null, 1, 50.00, null, 2, null, 11, 9, null, '2024-03-01 08:00:00', 'OUT2', '61',
 'INTEGRAL_MALL', null, null, null, null),
('SO3', 'P3', 0, 100, 10, 20, 1, 70.00, 1, 1, null, 1, 2, null, '2024-03-01 07:00:00', null, null, 'C1', null, null,
 null, null),
('SO4', 'P4', 1, 101, 11, 21, 1, 30.00, 1, 7, '2024-03-01 09:40:00', 1, 1, null, '2024-03-01 09:30:00', null, null,
 'C1', null, null, null, null);

insert overwrite table ods.ods_oms_so_item_inc partition (env='trade', dt='2024-03-01')
(id, order_code, user_id, merchant_id, product_id, mp_id, store_mp_id, store_id, product_item_amount,
 product_item_currency_rate, product_item_num, product_price_original, product_price_sale, company_id, category_id,
 category_name)
values
(1001, 'SO1', 100, 10, 500, 600, 700, 0, 40.00, null, 2, 20.00, 20.00, 1, 3, 'Drugs'),
(1002, 'SO1', 100, 10, 501, 601, 701, 20, 60.00, 2, 3, 25.00, 20.00, 1, 4, 'Food'),
(1003, 'SO4', 101, 11, 500, 600, 700, 21, 30.00, 1, 1, 30.00, 30.00, 1, 3, 'Drugs'),
(1004, 'SO2', null, 10, 501, 601, 701, null, 50.00, null, 1, 50.00, 50.00, 1, 4, 'Food');

insert overwrite table ods.ods_oms_so_rebate_inc partition (env='trade', dt='2024-03-01')
(order_code, rebate_user_id, rebate_user_type, company_id)
values ('SO1', 555, 3, 1), ('SO1', 556, 1, 1);

insert overwrite table ods.ods_misc_area partition (env='trade')
(code, name, level)
values ('11', 'Beijing', 1), ('1101', 'Beijing City', 2), ('110101', 'Dongcheng', 3);

insert overwrite table ods.ods_oms_so_orderpay_fllow_inc partition (env='trade', dt='2024-03-01')
(order_code, payment_channel, amount, company_id)
values ('SO1', 'wx', 15.00, 1), ('SO1', 'card', 0.50, 1);

insert overwrite table ods.ods_oms_so_share_amount partition (env='trade', dt='2024-03-01')
(so_item_id, order_code, amount, amount_share_promotion, company_id)
values (1001, 'SO1', 40.00, 0.00, 1), (1002, 'SO1', 120.00, 5.00, 1);

insert overwrite table ods.ods_oms_so_return_inc partition (env='trade', dt='2024-03-01')
(id, order_code, user_id, merchant_id, return_status, actual_return_amount, apply_return_amount, create_time,
 company_id, order_create_time, store_id, store_name, channel_code, return_reason, completion_time)
values
(9001, 'SO1', 100, 10, 2, 20.00, 25.00, '2024-03-01 11:00:00', 1, '2024-02-29 09:00:00', 20, 'S20', 'C1', 'broken',
 '2024-03-01 15:00:00'),
(9002, 'SO4', 101, 11, 1, 0.00, 30.00, '2024-03-01 13:00:00', 1, '2024-03-01 09:30:00', null, null, 'X', 'late',
 '2024-03-02 09:00:00');

insert overwrite table ods.ods_oms_so_return_item_inc partition (env='trade', dt='2024-03-01')
(return_id, order_code, merchant_id, mp_id, store_mp_id, product_item_num, return_product_item_num, company_id,
 so_item_id, apply_return_amount, actual_return_amount)
values (9001, 'SO1', 10, 601, 701, 3, 1, 1, 1002, 25.00, 20.00);

insert overwrite table ods.ods_product_merchant_product_price partition (env='trade')
(company_id, merchant_id, merchant_product_id, purchase_price_with_tax) values (1, 10, 601, 8.00);

insert overwrite table ods.ods_oms_so_promotion_item_inc partition (env='trade', dt='2024-03-01')
(promotion_id, order_code, mp_id, user_id, company_id, promotion_type, so_item_id)
values (11, 'SO1', 701, 100, 1, 1001, 1002), (21, 'SO4', 700, 101, 1, 1012, 1003);

insert overwrite table ods.ods_promotion_activity_schedule_ref_inc partition (env='trade', dt='2024-03-01')
(activity_id, ref_theme, company_id)
values (31, 21, 1);

insert overwrite table ods.ods_promotion_patch_groupon_inst partition (env='trade', dt='2024-03-01')
(id, ref_patch_groupon_theme, status, joined_members, company_id, create_time, update_time,
 channel_code, mp_id, prom_type, front_promotion_type)
values (41, 51, 1, 0, 1, '2024-02-28 10:00:00', '2024-03-01 10:00:00', 'C1', 700, 3, 0);

insert overwrite table ods.ods_promotion_cut_price_inst_inc partition (env='trade', dt='2024-03-01')
(id, ref_theme_id, have_cut_times, company_id)
values (61, 71, 4, 1);

insert overwrite table ods.ods_promotion_cut_price_record_inc partition (env='trade', dt='2024-03-01')
(id, ref_theme_id, ref_inst_id, cut_user_id, cut_username, mp_id, channel_code, merchant_id, store_id,
 company_id)
values (1, 71, 61, 100, 'Ann', 601, 'C1', 10, 20, 1);

insert overwrite table ods.ods_promotion_promotion partition (env='trade')
(id, start_time, end_time, prom_type, company_id)
values (11, '2024-03-01 00:00:00', '2024-03-02 23:59:59', 1, 1),
       (31, '2024-03-01 00:00:00', '2024-03-01 23:59:59', 2, 1);

insert overwrite table ods.ods_promotion_promotion_merchant partition (env='trade')
(promotion_id, company_id, merchant_id, merchant_type)
values (11, 1, 20, 2), (11, 1, 10, 1), (12, 1, 99, 2);

insert overwrite table ods.ods_promotion_promotion_sku partition (env='trade')
(promotion_id, mp_id, merchant_id, store_merchant_id, channel_code, company_id)
values (11, 701, 10, 20, 'C1', 1);

insert overwrite table ods.ods_promotion_promotion_sku_inc partition (env='trade', dt='2024-03-01')
(promotion_id, mp_id, merchant_id, store_merchant_id, channel_code, company_id)
values (11, 701, 10, 20, 'C1', 1);

insert overwrite table dim.dim_user partition (env='trade')
(id, name, mobile, email, company_id, create_time, membership_level_code, membership_level_name, member_type)
values (100, 'Ann', '138', 'a@x', 1, '2024-01-01 00:00:00', 5, 'Gold', 1);

insert overwrite table dim.dim_merchant partition (env='trade') (org_id, org_type, org_name, company_id, merchant_id)
values (10, 1, 'M10', 1, null), (20, 2, 'S20', 1, 10), (11, 1, 'M11', 1, null), (21, 2, 'S21', 1, 11);

insert overwrite table dim.dim_mp partition (env='trade') (id, company_id, parent_id, store_id, purchase_price_with_tax)
values (700, 1, 800, 20, 12.50), (701, 1, 801, 20, null);

insert overwrite table dwd.dwd_user_first_pay_mp_inc partition (env='trade', dt='2024-03-01')
(user_id, first_product_id, first_product_time, company_id, order_code, channel_code)
values (100, 700, '2024-03-01 10:00:00', 1, 'SO1', 'C1');

insert overwrite table dwd.dwd_user_behavior_inc partition (env='trade', dt='2024-03-01')
(company_id, order_code, event_name, terminal_source, province_code, province_name, city_code, city_name, area_code,
 area_name)
values (1, 'SO1', 6, 3, '31', 'Shanghai', '3101', 'Shanghai City', '310101', 'Huangpu');

-- user 101's first order of the company (data_type 1) was on an earlier day
insert overwrite table dwd.dwd_trade_user_first_pay_order_inc partition (env='trade', dt='2024-02-29')
(user_id, first_order_code, first_order_time, company_id, channel_code, merchant_id, store_id,
 data_type)
values (101, 'SO0', '2024-02-29 10:00:00', 1, '-1', -1, -1, 1);
