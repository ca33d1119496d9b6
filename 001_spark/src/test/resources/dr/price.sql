-- Input rows of BIPriceAnalysis: env 'pr', March 2024, company 1, merchant 5, channel C1. Products 1 and 2 (store 7)
-- sell at 9.90, product 3 (store 8) at 12.00, all in category food > drink > cat; item K1 sells 4 pieces at 10.00 on
-- 03-01 and 3 pieces at 12.00 on 03-02. Loaded by bin/spark-sql -f and by PriceJobsTest.
insert overwrite table dim.dim_mp partition (env='pr')
(id, company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, sale_price_with_tax,
 first_category_id, first_category_name, second_category_id, second_category_name, third_category_id,
 third_category_name)
values (1, 1, 5, 'm5', 7, 's7', 'C1', 'c1', 9.90, '1', 'food', '20', 'drink', '30', 'cat'),
(2, 1, 5, 'm5', 7, 's7', 'C1', 'c1', 9.90, '1', 'food', '20', 'drink', '30', 'cat'),
(3, 1, 5, 'm5', 8, 's8', 'C1', 'c1', 12.00, '1', 'food', '20', 'drink', '30', 'cat');

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='pr', dt='2024-03-01')
(company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, code, bar_code, product_cname,
 product_price_original, product_item_num, is_pay_order)
values (1, 5, 'm5', 7, 's7', 'C1', 'c1', 'K1', 'B1', 'cup', 10.00, 4, 1);

insert overwrite table dwd.dwd_trade_order_item_inc partition (env='pr', dt='2024-03-02')
(company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, code, bar_code, product_cname,
 product_price_original, product_item_num, is_pay_order)
values (1, 5, 'm5', 7, 's7', 'C1', 'c1', 'K1', 'B1', 'cup', 12.00, 3, 1);
