-- Input rows of the dr.point jobs: env 'pt', day 2024-03-01, company 1. Point accounts of users 100 (gold, balance
-- 300) and 101 (silver, balance 150), and one account of another type; on the day 100 gains 50 (sign) and uses 20
-- (order), 5 of 101's points expire. Point products 900 and 901 share parent 90; 901 is not for sale. Order P1 is paid
-- with points (channel 1002) for product 900, P2 otherwise. Loaded by bin/spark-sql -f and by PointJobsTest.
insert overwrite table dwd.dwd_user_account partition (env='pt')
(company_id, user_id, type, sub_type, entity_type, cumulate_amount, balance_amount, used_amount)
values (1, 100, 1, 0, 1, 500.00, 300.00, 200.00), (1, 101, 1, 0, 1, 150.00, 150.00, 0.00),
(1, 102, 2, 0, 1, 999.00, 999.00, 0.00);

insert overwrite table dwd.dwd_user_account_record_inc partition (env='pt', dt='2024-03-01')
(company_id, user_id, type, sub_type, entity_type, account_process_type, process_type, change_amount, member_level_name,
 type_name, create_time, cumulate_amount, balance_amount, used_amount)
values
(1, 100, 1, 0, 1, 1, 1, 50.00, 'gold', 'sign', '2024-03-01 08:00:00', 500.00, 300.00, 200.00),
(1, 100, 1, 0, 1, 4, 4, 20.00, 'gold', 'order', '2024-03-01 09:00:00', 500.00, 280.00, 220.00),
(1, 101, 1, 0, 1, 0, 46, 5.00, 'silver', 'expire', '2024-03-01 10:00:00', 150.00, 145.00, 10.00);

insert overwrite table dim.dim_point_mp partition (env='pt')
(company_id, merchant_product_id, parent_id, brand_id, category_id, can_sale, pricing_mode, point_conversion_time_type,
 product_type, total_num, point, amount)
values (1, 900, 90, 40, 30, 1, 1, 1, 3, 10, 100, 1.00), (1, 901, 90, 41, 31, 0, 1, 1, 3, 5, 200, 2.00);

insert overwrite table dwd.dwd_trade_order_record_inc partition (env='pt', dt='2024-03-01')
(company_id, order_code, user_id, payment_channel, amount, is_pay_order, is_leaf, order_source)
values (1, 'P1', 100, '1002', 100.00, 1, 1, 6), (1, 'P2', 100, '1', 9.00, 1, 1, 6);

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='pt', dt='2024-03-01')
(order_code, company_id, store_mp_id, product_cname, brand_id, brand_name, category_id, category_name,
 product_item_num, product_item_amount)
values ('P1', 1, 900, 'cup', 40, 'b40', 30, 'cat', 1, 1.00), ('P2', 1, 901, 'pan', 41, 'b41', 31, 'pot', 1, 9.00);

insert overwrite table dim.dim_product_category partition (env='pt') (id, company_id, full_id_path, full_name_path)
values (30, 1, '0>1>20>30', 'all>food>drink>cat');
