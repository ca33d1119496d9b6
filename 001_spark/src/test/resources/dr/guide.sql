-- Input rows of dr.guide.GuideUserDaily: env 'gd', 2024-03-01, company 1. Guide 501 has two bound users (9001 bound
-- that day, 9002 before), 502 none, 503 one. Merchant 10's guide commission is 5 %; merchant 11's rule expired.
-- 501's paid leaf orders: A (200.00, 2 pieces, store 5, online channel C1, merchant 10) and C (50.00, store 6,
-- offline channel C2, merchant 11); B is unpaid, D is not a leaf. A's return R1 is refunded (20.00, in 90 minutes),
-- R2 is not. Loaded by bin/spark-sql -f and by StoreGuideJobsTest.
insert overwrite table dim.dim_employee partition (env='gd')
(guide_user_id, username, identity_card_name, head_pic_url, user_id, employee_bind_create_time, company_id)
values
(501, 'u501', 'Ann', 'p501', 9001, '2024-03-01 10:00:00', 1), (501, 'u501', 'Ann', 'p501', 9002, '2024-02-01 10:00:00', 1),
(502, 'u502', 'Bob', 'p502', null, null, 1), (503, 'u503', 'Cid', 'p503', 9003, '2024-02-10 10:00:00', 1);

insert overwrite table dim.dim_sale_commission_rule partition (env='gd')
(company_id, merchant_id, status, position_code, sale_commission_type_rule, mp_scope_type, commission_type,
 sale_commission_type, audit_time, effective_date, expire_date)
values
(1, 10, 3, 'shoppingGuider', '[{"commissionPercent":"5","singleAmount":"0"}]', 1, 3, 2, '2024-01-01 00:00:00',
 '2024-01-01', '2024-12-31'),
(1, 11, 3, 'shoppingGuider', '[{"commissionPercent":"8","singleAmount":"0"}]', 1, 3, 2, '2024-01-01 00:00:00',
 '2024-01-01', '2024-02-01');

insert overwrite table dim.dim_sys_channel partition (env='gd') (company_id, channel_code, channel_name, on_or_off_line)
values (1, 'C1', 'shop', 1), (1, 'C2', 'pos', 2);

insert overwrite table dwd.dwd_trade_order_inc partition (env='gd', dt='2024-03-01')
(order_code, is_leaf, user_id, company_id, merchant_id, store_id, channel_code, order_amount, product_item_num,
 is_pay_order, guide_user_id)
values
('A', 1, 9001, 1, 10, 5, 'C1', 200.00, 2, 1, 501), ('B', 1, 9002, 1, 10, 5, 'C1', 100.00, 1, 0, 501),
('C', 1, 9001, 1, 11, 6, 'C2', 50.00, 1, 1, 501), ('D', 0, 9001, 1, 10, 5, 'C1', 999.00, 9, 1, 501);

insert overwrite table dwd.dwd_trade_order_return_inc partition (env='gd', dt='2024-03-01')
(company_id, order_code, return_code, refund_status, actual_return_amount, create_time, completion_time)
values
(1, 'A', 'R1', 2, 20.00, '2024-03-01 10:00:00', '2024-03-01 11:30:00'),
(1, 'A', 'R2', 1, 30.00, '2024-03-01 12:00:00', null);
