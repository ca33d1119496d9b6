-- Input rows of the sales prediction jobs (SalesPredictionJobsTest), env 'sp': products 11 (a man's T-shirt, 150.00,
-- a 30 off 200 promotion), 12 (a book, 50.00, one free in four) and 14 (a book, 60.00, no promotion) of company 1,
-- sold 2024-04-02 .. 04-04; plan 5 forecasts 11 and 14 with xgboost and 12 with exponential smoothing in April.
insert overwrite table ads.ads_merchant_product_daily partition (env='sp', dt='2024-04-02') (id, company_id, sale_mp_num,
  positive_count, brand_id, brand_name, category_id, category_name, store_id, store_name, merchant_id, merchant_name)
  values (11, 1, 10, 8, 31, 'b31', 41, '服装', 51, 's51', 61, 'm61'), (12, 1, 3, 2, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61'),
  (14, 1, 4, 1, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61');
insert overwrite table ads.ads_merchant_product_daily partition (env='sp', dt='2024-04-03') (id, company_id, sale_mp_num,
  positive_count, brand_id, brand_name, category_id, category_name, store_id, store_name, merchant_id, merchant_name)
  values (11, 1, 12, 8, 31, 'b31', 41, '服装', 51, 's51', 61, 'm61'), (12, 1, 3, 2, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61'),
  (14, 1, 5, 1, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61');
insert overwrite table ads.ads_merchant_product_daily partition (env='sp', dt='2024-04-04') (id, company_id, sale_mp_num,
  positive_count, brand_id, brand_name, category_id, category_name, store_id, store_name, merchant_id, merchant_name)
  values (11, 1, 14, 8, 31, 'b31', 41, '服装', 51, 's51', 61, 'm61'), (12, 1, 3, 2, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61'),
  (14, 1, 6, 1, 32, 'b32', 42, '图书', 51, 's51', 61, 'm61');
insert overwrite table dim.dim_mp partition (env='sp') (id, company_id, full_name_path, category_name, color, size,
  comment_count, first_shelf_time)
  values (11, 1, '服装>男装>T恤', '服装', '红', '41', 20, '2024-04-03 10:00:00'),
  (12, 1, '图书>小说', '图书', '蓝', null, 5, '2023-01-01 10:00:00'),
  (14, 1, '图书>小说', '图书', '蓝', null, 5, '2023-01-01 10:00:00');
insert overwrite table ods.ods_product_merchant_product_price partition (env='sp') (product_id, company_id,
  sale_price_with_tax) values (11, 1, 180.00), (11, 1, 150.00), (12, 1, 50.00), (12, 1, 0.00), (14, 1, 60.00);
insert overwrite table ods.ods_promotion_promotion_sku partition (env='sp') (promotion_id, mp_id, company_id)
  values (7, 11, 1), (8, 12, 1);
insert overwrite table ads.promotion partition (env='sp') values (7, 1, '2024-04-01', '2024-05-31', 1, 0),
  (8, 1, '2024-04-01', '2024-05-31', 1, 0), (9, 1, '2024-04-01', '2024-05-31', 0, 0);
insert overwrite table ads.promotion_sku partition (env='sp') values (1, 11, 7, 1, 0), (1, 12, 8, 1, 0), (1, 12, 9, 1, 0);
insert overwrite table ads.promotion_rule partition (env='sp') values (1, 7, 1, 200, 3, 30, 1, 0), (1, 8, 2, 4, 4, 1, 1, 0),
  (1, 9, 1, 100, 3, 90, 1, 0);
insert overwrite table ods.ods_bi_bi_sales_forecast_plan partition (env='sp') values (5, 1, '2024-04-01', '2024-04-30'),
  (6, 1, '2024-05-01', '2024-05-31');
insert overwrite table ods.ods_bi_bi_sales_forecast_model partition (env='sp') values (1, 1, 'xgboost'),
  (2, 1, 'expsmoothing');
insert overwrite table ods.ods_bi_bi_sales_forecast_plan_product partition (env='sp') values (1, 11, 5, 1), (1, 12, 5, 2),
  (1, 13, 6, 1), (1, 14, 5, 1);
