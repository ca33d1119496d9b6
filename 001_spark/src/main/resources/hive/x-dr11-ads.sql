-- BIBrandDaily, BIBrandDailyInsertOrUpdate: one row per brand of a merchant, store, channel and terminal
CREATE TABLE IF NOT EXISTS ads.ads_brand_daily (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string, channel_code string,
  channel_name string, terminal_source int, brand_id bigint, brand_code string, brand_name string,
  sales_amount decimal(18,2), sale_amount decimal(18,2), sale_mp_num bigint, data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BICategoryDaily: traffic and ordered products of each category of a merchant, store and channel
CREATE TABLE IF NOT EXISTS ads.ads_category_daily (
  company_id bigint, channel_code string, merchant_id bigint, store_id bigint, category_id bigint, category_name string,
  pv bigint, uv bigint, order_sku_num bigint, first_category_id string, first_category_name string,
  second_category_id string, second_category_name string, third_category_id string, third_category_name string,
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- PurchaseSellStockManagementSale: products on sale, first shelved and unsold for 90 days, per store category
CREATE TABLE IF NOT EXISTS ads.ads_purchase_sell_stock_management_sale (
  company_id bigint, merchant_id bigint, merchant_name string, store_id bigint, store_name string,
  channel_code string, channel_name string, category_id bigint, put_on_sale_sku_num bigint, put_on_sale_spu_num bigint,
  first_shelf_sku_num bigint, first_shelf_spu_num bigint, no_sale_sku_num bigint, no_sale_spu_num bigint,
  data_dt string, category_name string, second_category_id string, second_category_name string,
  third_category_id string, third_category_name string, first_category_id string, first_category_name string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
