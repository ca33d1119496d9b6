-- Input rows of the dr.stock jobs: env 'stk', days 2024-03-01 and 2024-03-02, company 1, merchant 10, channel C1,
-- warehouse-level rows (store -1). On 03-01 warehouse 1 buys 10 of product 100 and 5 of 101 (2 go out again) and takes
-- in 1 of 102, warehouse 2 takes in 6 of 100 (transfers, not purchases); on 03-02 warehouse 1 sends out 4 of 100. 101 sells once on 03-01, 100 three
-- times on 03-02 (a fourth piece is not paid); 102, first shelved in 2023, never sells. dwd_stock_mp_stock_inc holds
-- what dw.stock's BIMerchantProductStockInc writes for such stock on 03-02 and on 03-01.
-- Loaded by bin/spark-sql -f and by StockJobsTest.
insert overwrite table dwd.dwd_stock_record_inc partition (env='stk', dt='2024-03-01')
(warehouse_id, process_type, bill_type, company_id, merchant_id, merchant_name, merchant_product_id,
 merchant_product_name, code, bar_code, category_id, category_name, first_category_id, first_category_name,
 second_category_id, second_category_name, third_category_id, third_category_name, brand_id, brand_name, parent_id,
 purchase_price_with_tax, purchase_price_without_tax, stock_num, change_stock_num, change_stock_amount_with_tax,
 change_stock_amount_without_tax, freeze_stock_num, store_id, channel_code)
values
(1, 4, 'POI', 1, 10, 'm10', 100, 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 7, 'b7', null,
 2.00, 1.50, 10, 10, 20.00, 15.00, 0, -1, 'C1'),
(2, 4, 'TRI', 1, 10, 'm10', 100, 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 7, 'b7', null,
 2.00, 1.50, 6, 6, 12.00, 9.00, 0, -1, 'C1'),
(1, 4, 'POI', 1, 10, 'm10', 101, 'pot', 'C101', 'B101', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 8, 'b8', 100,
 4.00, 3.00, 5, 5, 20.00, 15.00, 1, -1, 'C1'),
(1, 3, 'SO', 1, 10, 'm10', 101, 'pot', 'C101', 'B101', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 8, 'b8', 100,
 4.00, 3.00, 2, -2, -8.00, -6.00, 0, -1, 'C1'),
(1, 4, 'TRI', 1, 10, 'm10', 102, 'jug', 'C102', 'B102', 21, 'jug', 2, 'food', 3, 'drink', 21, 'jug', 7, 'b7', null,
 10.00, 8.00, 1, 1, 10.00, 8.00, 0, -1, 'C1');

insert overwrite table dwd.dwd_stock_record_inc partition (env='stk', dt='2024-03-02')
(warehouse_id, process_type, bill_type, company_id, merchant_id, merchant_name, merchant_product_id,
 merchant_product_name, code, bar_code, category_id, category_name, first_category_id, first_category_name,
 second_category_id, second_category_name, third_category_id, third_category_name, brand_id, brand_name, parent_id,
 purchase_price_with_tax, purchase_price_without_tax, stock_num, change_stock_num, change_stock_amount_with_tax,
 change_stock_amount_without_tax, freeze_stock_num, store_id, channel_code)
values
(1, 5, 'SO', 1, 10, 'm10', 100, 'cup', 'C100', 'B100', 20, 'cup', 2, 'food', 3, 'drink', 20, 'cup', 7, 'b7', null,
 2.00, 1.50, 4, -4, -8.00, -6.00, 0, -1, 'C1');

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='stk', dt='2024-03-01')
(order_code, company_id, merchant_id, mp_id, product_item_num, purchase_total_amount, is_pay_order)
values ('A', 1, 10, 101, 1, 5.00, 1);

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='stk', dt='2024-03-02')
(order_code, company_id, merchant_id, mp_id, product_item_num, purchase_total_amount, is_pay_order)
values ('B', 1, 10, 100, 3, 9.00, 1), ('C', 1, 10, 100, 1, 3.00, 0);

insert overwrite table dim.dim_mp partition (env='stk')
(id, company_id, merchant_id, merchant_name, chinese_name, code, bar_code, category_id, category_name,
 first_category_id, first_category_name, brand_id, brand_name, parent_id, purchase_price_with_tax,
 purchase_price_without_tax, first_shelf_time, can_purchase, type_of_product)
values
(100, 1, 10, 'm10', 'cup', 'C100', 'B100', 20, 'cup', '2', 'food', 7, 'b7', null, 2.00, 1.50, '2024-01-10 10:00:00', 1, 0),
(101, 1, 10, 'm10', 'pot', 'C101', 'B101', 20, 'cup', '2', 'food', 8, 'b8', 100, 4.00, 3.00, '2024-01-10 10:00:00', 1, 2),
(102, 1, 10, 'm10', 'jug', 'C102', 'B102', 21, 'jug', '2', 'food', 7, 'b7', null, 10.00, 8.00, '2023-01-10 10:00:00', 0, 0);

insert overwrite table dim.dim_merchant partition (env='stk') (org_id, company_id, org_code, org_name)
values (10, 1, 'M10', 'm10');

insert overwrite table dwd.dwd_stock_mp_stock_inc partition (env='stk', dt='2024-03-02')
(company_id, merchant_id, warehouse_id, merchant_product_id, merchant_product_name, first_category_id,
 first_category_name, brand_id, brand_name, purchase_price_with_tax_total, stock_num, stock_amount_with_tax, stock_age)
values
(1, 10, 1, 100, 'cup', 2, 'food', 7, 'b7', 12.00, 6, 12.00, 1.4),
(1, 10, 2, 100, 'cup', 2, 'food', 7, 'b7', 12.00, 6, 12.00, 2.0),
(1, 10, 1, 101, 'pot', 2, 'food', 8, 'b8', 12.00, 3, 12.00, 1.0),
(1, 10, 1, 102, 'jug', 2, 'food', 7, 'b7', 10.00, 1, 10.00, 2.0);

insert overwrite table dwd.dwd_stock_mp_stock_inc partition (env='stk', dt='2024-03-01')
(company_id, merchant_id, warehouse_id, merchant_product_id, merchant_product_name, first_category_id,
 first_category_name, brand_id, brand_name, purchase_price_with_tax_total, stock_num, stock_amount_with_tax, stock_age)
values
(1, 10, 1, 100, 'cup', 2, 'food', 7, 'b7', 20.00, 10, 20.00, 1.0),
(1, 10, 2, 100, 'cup', 2, 'food', 7, 'b7', 12.00, 6, 12.00, 1.0),
(1, 10, 1, 101, 'pot', 2, 'food', 8, 'b8', 12.00, 3, 12.00, 0.0),
(1, 10, 1, 102, 'jug', 2, 'food', 7, 'b7', 10.00, 1, 10.00, 1.0);
