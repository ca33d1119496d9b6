-- Input rows of the dr.opms jobs: env 'opm', March 2024, company 1, merchant 10 (stores 5 and 6 on channel C1, 7 on
-- C2) and merchant 11. Stock rows (ads_merchant_product_stock_daily, store -1 the merchant's own): on 03-01 merchant 10
-- buys 10 of product 100 (2 sold) and 30 of 101 (6 sold), merchant 11 buys nothing and sells 2 of 110; on 03-02 10 of
-- 101 are bought and 3 of 100 sold; 03-31 holds the month's last stock. A store row (5) is left out everywhere.
-- Products: 100, 101 and 104 are the merchant's pool (store -1), 105-107 the stores' copies; the journal buys ('POI')
-- 10 of 100 and 30 of 101 on 03-01, 7 of a product with no row on 03-15 and 50 of 100 in April.
-- Loaded by bin/spark-sql -f and by OpmsJobsTest.
insert overwrite table ads.ads_merchant_product_stock_daily partition (env='opm', dt='2024-03-01')
(merchant_id, merchant_product_id, company_id, merchant_name, merchant_product_name, code, bar_code, category_id,
 category_name, first_category_id, first_category_name, second_category_id, second_category_name, third_category_id,
 third_category_name, purchase_stock_num, sale_mp_num, begin_stock_num, stock_num, store_id)
values
(10, 100, 1, 'm10', 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 10, 2, 0, 8, -1),
(10, 101, 1, 'm10', 'pot', 'C101', 'B101', 21, 'pot', 2, 'food', 4, 'kitchen', 21, 'pot', 30, 6, 0, 24, -1),
(10, 100, 1, 'm10', 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 99, 99, 0, 0, 5),
(11, 110, 1, 'm11', 'jug', 'C110', 'B110', 22, 'jug', 2, 'food', 3, 'drink', 22, 'jug', 0, 2, 5, 3, -1);

insert overwrite table ads.ads_merchant_product_stock_daily partition (env='opm', dt='2024-03-02')
(merchant_id, merchant_product_id, company_id, merchant_name, merchant_product_name, code, bar_code, category_id,
 category_name, first_category_id, first_category_name, second_category_id, second_category_name, third_category_id,
 third_category_name, purchase_stock_num, sale_mp_num, begin_stock_num, stock_num, store_id)
values
(10, 100, 1, 'm10', 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 0, 3, 8, 5, -1),
(10, 101, 1, 'm10', 'pot', 'C101', 'B101', 21, 'pot', 2, 'food', 4, 'kitchen', 21, 'pot', 10, 0, 24, 34, -1);

insert overwrite table ads.ads_merchant_product_stock_daily partition (env='opm', dt='2024-03-31')
(merchant_id, merchant_product_id, company_id, merchant_name, merchant_product_name, code, bar_code, category_id,
 category_name, first_category_id, first_category_name, second_category_id, second_category_name, third_category_id,
 third_category_name, purchase_stock_num, sale_mp_num, begin_stock_num, stock_num, store_id)
values
(10, 100, 1, 'm10', 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 0, 0, 5, 5, -1),
(10, 101, 1, 'm10', 'pot', 'C101', 'B101', 21, 'pot', 2, 'food', 4, 'kitchen', 21, 'pot', 0, 0, 34, 34, -1);

insert overwrite table dim.dim_mp partition (env='opm')
(id, company_id, merchant_id, merchant_name, store_id, channel_code, channel_name, code, bar_code, chinese_name,
 category_id, category_name, first_category_id, second_category_id, third_category_id, type_of_product, can_purchase)
values
(100, 1, 10, 'm10', -1, 'C1', 'shop', 'C100', 'B100', 'cup', 20, 'cup', '2', '3', '20', 0, 1),
(101, 1, 10, 'm10', -1, 'C1', 'shop', 'C101', 'B101', 'pot', 21, 'pot', '2', '4', '21', 2, 1),
(104, 1, 10, 'm10', -1, 'C1', 'shop', 'C104', 'B104', 'lid', 20, 'cup', '2', '3', '20', 0, 1),
(105, 1, 10, 'm10', 5, 'C1', 'shop', 'C100', 'B100', 'cup', 20, 'cup', '2', '3', '20', 0, 1),
(106, 1, 10, 'm10', 6, 'C1', 'shop', 'C100', 'B100', 'cup', 20, 'cup', '2', '3', '20', 0, 0),
(107, 1, 10, 'm10', 5, 'C1', 'shop', 'C101', 'B101', 'pot', 21, 'pot', '2', '4', '21', 2, 0),
(108, 1, 10, 'm10', 5, 'C1', 'shop', 'C109', 'B109', 'box', 20, 'cup', '2', '3', '20', 1, 1);

insert overwrite table dim.dim_merchant partition (env='opm')
(org_id, merchant_id, store_org_info_id, org_type, channel_code, org_name, company_id)
values (10, 10, null, 1, null, 'm10', 1), (5, 10, 55, 2, 'C1', 's5', 1), (6, 10, 66, 2, 'C1', 's6', 1),
(7, 10, 77, 2, 'C2', 's7', 1);

insert overwrite table ods.ods_ouser_org_info partition (env='opm') (id, org_name, company_id)
values (10, 'm10', 1), (11, 'm11', 1);

insert overwrite table ods.ods_product_im_warehouse_stock_journal_record_inc partition (env='opm', dt='2024-03-01')
(id, merchant_id, merchant_product_id, bill_type, stock_num, company_id)
values (1, 10, 100, 'POI', 10, 1), (2, 10, 101, 'POI', 30, 1), (3, 10, 100, 'SO', 5, 1);

insert overwrite table ods.ods_product_im_warehouse_stock_journal_record_inc partition (env='opm', dt='2024-03-15')
(id, merchant_id, merchant_product_id, bill_type, stock_num, company_id)
values (4, 10, 999, 'POI', 7, 1);

insert overwrite table ods.ods_product_im_warehouse_stock_journal_record_inc partition (env='opm', dt='2024-04-01')
(id, merchant_id, merchant_product_id, bill_type, stock_num, company_id)
values (5, 10, 100, 'POI', 50, 1);
