-- Input rows of the dr.order jobs: env 'ord', day 2024-03-01, company 1, merchant 5, channel C1, terminal 1.
-- Order A (store 7) is paid, 10.00 for 2 pieces by new user 100, on 02-29; order B (store 7) is cancelled unpaid,
-- 4.00. Return 1 of A asks 3.00 and is done at 2.50 (items: 2 broken, 1 late); return 2 of B (store 8) is cancelled.
-- A's delivery order is accepted, packed and sent on 03-01 and delivered on 03-02; the company accepts within 10 minutes.
-- Loaded by bin/spark-sql -f and by OrderJobsTest.
insert overwrite table dwd.dwd_trade_order_inc partition (env='ord', dt='2024-03-01')
(order_code, is_leaf, user_id, company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name,
 terminal_source, order_amount, order_status, is_create_order, is_pay_order, is_new_user_order, product_item_num,
 order_item_num, order_payment_confirm_date, order_cance_operate_type, province_code, province_name, city_code,
 city_name, area_code, area_name, create_order_province_code, create_order_province_name, create_order_city_code,
 create_order_city_name, create_order_area_code, create_order_area_name)
values
('A', 1, 100, 1, 5, 'm5', 7, 's7', 'C1', 'c1', 1, 10.00, 1000, 1, 1, 1, 2, 2, '2024-02-29 09:00:00', 0,
 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1', 'P2', 'pv2', 'T2', 'ct2', 'A2', 'ar2'),
('B', 1, 101, 1, 5, 'm5', 7, 's7', 'C1', 'c1', 1, 4.00, 9000, 1, 0, 0, 1, 1, null, 0,
 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1', 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1');

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='ord', dt='2024-03-01')
(id, order_code, company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name,
 terminal_source, is_pay_order, is_user_first_product, product_item_amount, product_item_num, purchase_total_amount,
 store_mp_id, mp_id)
values (11, 'A', 1, 5, 'm5', 7, 's7', 'C1', 'c1', 1, 1, 0, 10.00, 2, 6.00, 900, 900);

insert overwrite table ods.ods_ouser_store_org_info partition (env='ord')
(company_id, merchant_id, org_id, staff_nums, business_area, rent)
values (1, 5, 7, 3, 50.50, 1000.00);

insert overwrite table dwd.dwd_trade_order_return_inc partition (env='ord', dt='2024-03-01')
(id, company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, terminal_source,
 order_code, create_time, apply_return_amount, completion_time, return_status, actual_return_amount, is_completion_order)
values
(1, 1, 5, 'm5', 7, 's7', 'C1', 'c1', 1, 'A', '2024-03-01', 3.00, '2024-03-01', 4099, 2.50, 1),
(2, 1, 5, 'm5', 8, 's8', 'C1', 'c1', 1, 'B', '2024-03-01', 4.00, null, 9000, null, 0);

insert overwrite table dwd.dwd_trade_order_return_item_inc partition (env='ord', dt='2024-03-01')
(return_id, company_id, order_code, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name,
 store_mp_id, return_product_item_num, return_reason, province_code, province_name, city_code, city_name, area_code,
 area_name, category_id, category_name, brand_id, brand_name, data_dt, return_status)
values
(1, 1, 'A', 5, 'm5', 7, 's7', 'C1', 'c1', 900, 2, 'broken', 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1', 30, 'cat', 40, 'b40',
 '2024-03-01', 4099),
(1, 1, 'A', 5, 'm5', 7, 's7', 'C1', 'c1', 900, 1, 'late', 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1', 30, 'cat', null, null,
 '2024-03-01', 4099),
(2, 1, 'B', 5, 'm5', 8, 's8', 'C1', 'c1', 901, 1, 'broken', 'P1', 'pv1', 'T1', 'ct1', 'A1', 'ar1', 30, 'cat', 40, 'b40',
 '2024-03-01', 9000);

insert overwrite table ods.ods_oms_so_baseinfo_item_config partition (env='ord') (company_id, key_, value_)
values (1, 'ACCEPT_TIME', '10');

insert overwrite table ods.ods_oms_do_inc partition (env='ord', dt='2024-03-01')
(company_id, order_code, do_status, create_time)
values (1, 'A', 1, '2024-03-01 10:00:00'), (1, 'A', 5, '2024-03-01 11:00:00'), (1, 'A', 13, '2024-03-01 12:00:00'),
(1, 'A', 35, '2024-03-02 08:00:00');

-- the older layout's orders (BIOrderCriteriaDaily): two sub-orders (is_leaf 2) with the same flags and a leaf order
insert overwrite table dw.bi_order_inc partition (env='ord', dt='2024-03-01')
(company_id, is_leaf, is_create_order, is_pay_order, is_logistics_order, is_outer_order, is_owner_order,
 is_new_user_order, terminal_source, outer_source, inner_source, guide_source, member_type, order_amount)
values (1, 2, 1, 1, 0, 0, 1, 0, 1, 'o', 2, 0, 1, 3.00), (1, 2, 1, 1, 0, 0, 1, 0, 1, 'o', 2, 0, 1, 4.00),
(1, 1, 1, 1, 0, 0, 1, 0, 1, 'o', 2, 0, 1, 9.00);
