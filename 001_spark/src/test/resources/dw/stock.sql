-- Input rows of the dw.stock jobs: env 'stock', day 2024-03-01 (the day before: 2024-02-29), company 1, warehouse 5
-- (linked to store 20), products 900 and 902. Journal: 1 puts 10 of 900 in (a purchase, in batches 501 and 502), 2 takes
-- 4 out, 3 freezes 2, 4 is of a product with no product row, 5 takes 5 of 902 out. Loaded by bin/spark-sql -f and by
-- the dw tests of 001_spark.
insert overwrite table ods.ods_product_im_warehouse_stock_journal_record_inc partition (env='stock', dt='2024-03-01')
(id, warehouse_id, warehouse_name, warehouse_code, product_id, process_type, bill_type, bill_code, stock_num,
 merchant_id, merchant_product_id, im_warehouse_real_stock_id, company_id)
values
(1, 5, 'W5', 'WC5', 300, 4, 5, 'B1', 10, 10, 900, 77, 1),
(2, 5, 'W5', 'WC5', 300, 3, 1, 'B2', 4, 10, 900, 77, 1),
(3, 5, 'W5', 'WC5', 300, 1, 2, 'B3', 2, 10, 900, 77, 1),
(4, 6, 'W6', 'WC6', 301, 4, 5, 'B4', 1, 10, 999, 78, 1),
(5, 5, 'W5', 'WC5', 302, 3, 1, 'B5', 5, 10, 902, 79, 1);

insert overwrite table ods.ods_product_im_store_warehouse_relation partition (env='stock')
(company_id, warehouse_id, store_id, store_name, store_code, channel_code)
values (1, 5, 20, 'S20', 'SC20', 'C1');

insert overwrite table dim.dim_mp partition (env='stock')
(id, company_id, channel_code, merchant_code, merchant_name, chinese_name, code, bar_code, category_id, category_name,
 first_category_id, first_category_name, brand_id, brand_name, parent_id, purchase_price_with_tax,
 purchase_price_without_tax)
values (900, 1, '-1', 'M10', 'Merchant', 'Aspirin', 'P900', 'B900', 3, 'Drugs', 1, 'Health', 7, 'Bayer', 0, 2.50, 2.20),
       (902, 1, '-1', 'M10', 'Merchant', 'Gauze', 'P902', 'B902', 3, 'Drugs', 1, 'Health', 7, 'Bayer', 0, 1.00, 0.90);

insert overwrite table adw.bi_merchant_product partition (env='stock')
(id, company_id, channel_code, merchant_code, merchant_name, first_category_id, first_category_name, brand_id,
 brand_name, parent_id, purchase_price_with_tax, purchase_price_without_tax)
values (900, 1, '-1', 'M10', 'Merchant', 1, 'Health', 7, 'Bayer', 0, 2.50, 2.20);

insert overwrite table ads.im_warehouse_stock_batch_journal_record_inc partition (env='stock', dt='2024-03-01')
(id, im_warehouse_stock_journal_record_id, target_stock_num, batch_id, batch_code, batch_create_time)
values (1, 1, 6, 501, 'BT501', '2024-02-01 08:00:00'), (2, 1, 4, 502, 'BT502', '2024-02-15 08:00:00');

-- the day before: products 900, 901 and 902 in stock, batches 501, 503 (empty) and 504
insert overwrite table dwd.dwd_stock_mp_stock_inc partition (env='stock', dt='2024-02-29')
(company_id, merchant_id, warehouse_id, merchant_product_id, brand_id, stock_num, stock_amount_with_tax,
 stock_amount_without_tax, stock_age, category_id, last_change_in_stock_dt, last_change_in_stock_num)
values (1, 10, 5, 900, 7, 20, 50.00, 44.00, 3.0, 3, '2024-02-20', 20),
       (1, 10, 5, 901, 7, 7, 14.00, 12.00, 2.0, 3, '2024-02-25', 7),
       (1, 10, 5, 902, 7, 10, 10.00, 9.00, 1.0, 3, '2024-02-20', 20);

insert overwrite table dwd.dwd_stock_inventory_stock_inc partition (env='stock', dt='2024-02-29')
(batch_id, company_id, batch_code, merchant_id, warehouse_id, merchant_product_id, target_inventory_id,
 batch_create_time, stock_num, stock_amount_with_tax, stock_amount_without_tax, stock_age)
values (501, 1, 'BT501', 10, 5, 900, 77, '2024-02-01', 5, 12.50, 11.00, 28),
       (503, 1, 'BT503', 10, 5, 900, 77, '2024-02-10', 0, 0.00, 0.00, 19),
       (504, 1, 'BT504', 10, 5, 900, 77, '2024-02-27', 3, 7.50, 6.60, 2);
