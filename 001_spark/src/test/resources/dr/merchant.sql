-- Input rows of the dr.merchant jobs and the dr.mp merchant/category jobs: env 'mc', day 2024-03-01, company 1.
-- Merchant 10 (merchant_flag 0) has shop 11 (merchant_flag 1). User 100 visits shop 11 on terminal 1 (a page view and
-- product 500's detail page) and pays order O1 there (30.00, items of products 500 and 501, 500 bought before);
-- guid g2 views merchant 10's cart on terminal 2 and user 200, registered that day, creates order O2 there, which is
-- cancelled. Shop 11 refunds 8.00. User 300 registered at merchant 10 long ago and never paid. Shop 11 sells products
-- 500 and 501, merchant 10 product 502, test merchant 12 product 503. BIMerchantCategoryDailyOld always runs env
-- 'prod_branch' on a fixed day (2018-01-09), MerchantJobsTest runs BIProMerchantProductDaily there on 2017-12-26 (on
-- both days user 100 views product 500 twice): the same rows follow there. Loaded by bin/spark-sql -f and MerchantJobsTest.
insert overwrite table dw.bi_merchant partition (env='mc') (id, is_test_merchant, parent_id, merchant_flag)
values (10, 0, null, 0), (11, 0, 10, 1);

insert overwrite table dw.bi_user_behavior_inc partition (env='mc', dt='2024-03-01')
(id, guid, uid, user_id, event_name, mp_id, company_id, merchant_id, merchant_name, parent_merchant_id,
 parent_merchant_name, merchant_flag, is_test_merchant, terminal_source, member_type, outer_source, pre_page, cur_page)
values (1, 'g1', 'u100', 100, 13, null, 1, 11, 's11', 10, 'm10', 1, 0, 1, 1, 'out', 'home', 'list'),
(2, 'g1', 'u100', 100, 2, 500, 1, 11, 's11', 10, 'm10', 1, 0, 1, 1, 'out', 'list', 'detail'),
(3, 'g2', 'g2', null, 13, null, 1, 10, 'm10', null, null, 0, 0, 2, null, null, null, 'cart.html');

insert overwrite table dw.bi_order_inc partition (env='mc', dt='2024-03-01')
(company_id, merchant_id, merchant_name, parent_merchant_id, parent_merchant_name, merchant_flag, is_test_merchant,
 terminal_source, member_type, outer_source, user_id, order_code, is_create_order, is_pay_order, is_logistics_order,
 is_leaf, is_new_user_order, order_amount, product_item_num, order_status, order_cance_operate_type, order_item_num)
values (1, 11, 's11', 10, 'm10', 1, 0, 1, 1, 'out', 100, 'O1', 1, 1, 0, 1, 0, 30.00, 3, 20, null, 2),
(1, 10, 'm10', null, null, 0, 0, 2, null, null, 200, 'O2', 1, 0, 0, 1, 1, 5.00, 1, 34, 0, 1);

insert overwrite table dw.bi_order_item_inc partition (env='mc', dt='2024-03-01')
(order_code, company_id, terminal_source, is_pay_order, product_item_num, product_item_amount, mp_id, user_id,
 merchant_id, merchant_name, parent_merchant_id, parent_merchant_name, merchant_flag, is_user_first_product,
 is_test_merchant)
values ('O1', 1, 1, 1, 2, 20.00, 500, 100, 11, 's11', 10, 'm10', 1, 0, 0),
('O1', 1, 1, 1, 1, 10.00, 501, 100, 11, 's11', 10, 'm10', 1, 1, 0);

insert overwrite table dw.bi_order_return_inc partition (env='mc', dt='2024-03-01')
values (1, 11, 's11', 10, 'm10', 1, 8.00, 0);

insert overwrite table dw.bi_user partition (env='mc')
values (100, 1, 1, '2023-01-01 10:00:00', 11, 's11', 10, 'm10', 1, 0),
(200, 1, 2, '2024-03-01 09:00:00', 10, 'm10', null, null, 0, 0),
(300, 1, 2, '2023-01-01 10:00:00', 10, 'm10', null, null, 0, 0);

insert overwrite table dw.bi_user_inc partition (env='mc', dt='2024-03-01')
(id, company_id, terminal_source, create_time, merchant_id, merchant_name, merchant_flag, is_test_merchant)
values (200, 1, 2, '2024-03-01 09:00:00', 10, 'm10', 0, 0);

insert overwrite table dw.bi_merchant_product partition (env='mc')
values (500, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 7, 'food', 0, 1, '2024-03-01 08:00:00', 0, 0),
(501, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 8, 'toys', 3, 1, '2023-05-01 08:00:00', 0, 1),
(502, 1, 10, 'M10', 'm10', null, null, null, 0, 7, 'food', 2, 1, '2023-05-01 08:00:00', 0, 1),
(503, 1, 12, 'M12', 'm12', null, null, null, 0, 7, 'food', 0, 1, '2023-05-01 08:00:00', 1, 0);

insert overwrite table dr.bi_merchant_product_daily partition (env='mc', dt='2024-03-01')
values (500, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 7, 'food', 0, 2, 20.00, 22.00, 1, 1, 1, 1, 0, 0, 0, 0, 0),
(501, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 8, 'toys', 3, 1, 10.00, 10.00, 1, 0, 0, 0, 1, 0, 0, 0, 0);

insert overwrite table dw.bi_merchant partition (env='prod_branch') (id, is_test_merchant, parent_id, merchant_flag)
select id, is_test_merchant, parent_id, merchant_flag from dw.bi_merchant where env = 'mc';

insert overwrite table dw.bi_merchant_product partition (env='prod_branch')
select id, company_id, merchant_id, merchant_code, merchant_name, parent_merchant_id, parent_merchant_code,
 parent_merchant_name, merchant_flag, first_category_id, first_category_name, type_of_product, management_state,
 first_shelf_time, is_test_merchant, is_unsalable_flag from dw.bi_merchant_product where env = 'mc';

insert overwrite table dr.bi_merchant_product_daily partition (env='prod_branch', dt='2018-01-09')
values (500, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 7, 'food', 0, 2, 20.00, 22.00, 1, 1, 1, 1, 0, 0, 0, 0, 0),
(501, 1, 11, 'S11', 's11', 10, 'M10', 'm10', 1, 8, 'toys', 3, 1, 10.00, 10.00, 1, 0, 0, 0, 1, 0, 0, 0, 0);

insert overwrite table dr.merchant_product_daily partition (env='prod_branch', dt='2017-12-26')
values (1, 500, 2, 20.00, 1, 1, 0, 0, 0, 0), (1, 501, 1, 10.00, 0, 0, 1, 0, 0, 0);

insert overwrite table dw.bi_order_item_inc partition (env='prod_branch', dt='2018-01-09')
(order_code, company_id, is_pay_order, mp_id, user_id)
select order_code, company_id, is_pay_order, mp_id, user_id from dw.bi_order_item_inc where env = 'mc';

insert overwrite table dw.bi_user_behavior_inc partition (env='prod_branch', dt='2018-01-09')
(id, guid, user_id, event_name, mp_id, company_id)
select id, guid, user_id, event_name, mp_id, company_id from dw.bi_user_behavior_inc where env = 'mc'
union all select 4, 'g1', 100, 2, 500, 1;

insert overwrite table dw.bi_order_item_inc partition (env='prod_branch', dt='2017-12-26')
(order_code, company_id, is_pay_order, mp_id, user_id)
select order_code, company_id, is_pay_order, mp_id, user_id from dw.bi_order_item_inc where env = 'mc';

insert overwrite table dw.bi_user_behavior_inc partition (env='prod_branch', dt='2017-12-26')
(id, guid, user_id, event_name, mp_id, company_id)
select id, guid, user_id, event_name, mp_id, company_id from dw.bi_user_behavior_inc where env = 'mc'
union all select 4, 'g1', 100, 2, 500, 1;

-- BIMerchantProductDaily (ods/dwd/dim schema): env 'pd', 2024-03-01. Product 500 of merchant 10's store 5 in channel
-- C1: user 100 pays O1 (2 items, 20.00, 2.00 of promotion, one item returned for 10.00 that day), user 101 creates O2
-- unpaid, user 102 pays O3 (1 item, 10.00) from guide source 1; 100 and 102 view its page (3 views), 101 adds it to
-- the cart; 100 and 101 comment on it (one positive; a follow-up comment does not count); 100 bought it in a promotion.
insert overwrite table dim.dim_mp partition (env='pd')
(id, company_id, product_id, chinese_name, merchant_id, merchant_code, merchant_name, store_id, store_name,
 channel_code, channel_name, category_id, category_name, first_category_id, first_category_name, brand_id, brand_name,
 type_of_product, parent_id, mmp_id)
values (500, 1, 50, 'cup', 10, 'M10', 'm10', 5, 's5', 'C1', 'shop', 20, 'cups', '1', 'food', 7, 'b7', 0, 49, 500);

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='pd', dt='2024-03-01')
(id, order_code, user_id, company_id, merchant_id, store_id, store_name, channel_code, channel_name, store_mp_id,
 product_cname, terminal_source, outer_source, inner_source, guide_source, is_pay_order, is_create_order,
 product_item_num, product_item_amount, is_user_first_product, purchase_total_amount, is_no_promotion_sale,
 product_price_original, order_source)
values (1, 'O1', 100, 1, 10, 5, 's5', 'C1', 'shop', 500, 'cup', 1, '0', 0, 0, 1, 1, 2, 20.00, 0, 12.00, 1, 11.00, 1),
(2, 'O2', 101, 1, 10, 5, 's5', 'C1', 'shop', 500, 'cup', 1, '0', 0, 0, 0, 1, 1, 10.00, 1, 6.00, 0, 11.00, 1),
(3, 'O3', 102, 1, 10, 5, 's5', 'C1', 'shop', 500, 'cup', 1, '0', 0, 1, 1, 1, 1, 10.00, 0, 6.00, 0, 11.00, 1);

insert overwrite table dwd.dwd_trade_order_share_amount_inc partition (env='pd', dt='2024-03-01')
(so_item_id, order_code, amount_share_promotion, company_id) values (1, 'O1', 2.00, 1);

insert overwrite table dwd.dwd_trade_order_return_item_inc partition (env='pd', dt='2024-03-01')
(so_item_id, order_code, company_id, merchant_id, store_mp_id, return_product_item_num, actual_return_amount,
 return_status, is_completion_order)
values (1, 'O1', 1, 10, 500, 1, 10.00, 4099, 1);

insert overwrite table dwd.dwd_user_behavior_inc partition (env='pd', dt='2024-03-01')
(id, uid, mp_id, event_name, terminal_source, company_id)
values (1, 'u100', 500, 2, 1, 1), (2, 'u100', 500, 2, 1, 1), (3, 'u101', 500, 4, 1, 1), (4, 'u102', 500, 2, 1, 1);

insert overwrite table dwd.dwd_promotion_item_inc partition (env='pd', dt='2024-03-01')
(company_id, store_mp_id, user_id) values (1, 500, 100);

insert overwrite table ods.ods_front_sns_merchant_product_comment_inc partition (env='pd', dt='2024-03-01')
(company_id, user_id, mp_id, channel_code, rate_flag, is_add)
values (1, 100, 500, 'C1', 1, 0), (1, 101, 500, 'C1', 0, 0), (1, 101, 500, 'C1', 1, 1);
