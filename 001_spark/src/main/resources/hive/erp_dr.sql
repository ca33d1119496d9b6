-- Hive tables of the erp_dr database (the older erp schema): text, fields split by \u0001, partitioned by env (and dt
-- where a job reads or writes one day). Columns in the order the job writes them; load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS erp_dr;

-- BiSupplierMpStoreStockDaily
CREATE TABLE IF NOT EXISTS erp_dr.bi_supplier_mp_store_stock_daily (
  merchant_id bigint, merchant_product_id bigint, supplier_id bigint, contract_type int,
  purchase_tax_rate decimal(18,2), company_id bigint, root_merchant_id bigint, merchant_code string,
  merchant_name string, merchant_product_code string, merchant_product_barcode string, merchant_product_name string,
  merchant_product_standard string, third_party_category string, product_id bigint, product_category_id bigint,
  product_category_code string, product_category_name string, product_first_category_id bigint,
  product_first_category_code string, product_first_category_name string, brand_id bigint, brand_name string,
  supplier_code string, supplier_name string, merchant_category_id bigint, merchant_category_code string,
  merchant_category_name string, change_in_stock_num decimal(18,2), change_in_stock_amount_in_tax decimal(18,2),
  change_in_stock_amount_no_tax decimal(18,2), change_out_stock_num decimal(18,2),
  change_out_stock_amount_in_tax decimal(18,2), change_out_stock_amount_no_tax decimal(18,2),
  erp_change_in_stock_num decimal(18,2), erp_change_in_stock_amount_in_tax decimal(18,2),
  erp_change_in_stock_amount_no_tax decimal(18,2), erp_change_out_stock_num decimal(18,2),
  erp_change_out_stock_amount_in_tax decimal(18,2), erp_change_out_stock_amount_no_tax decimal(18,2),
  b2b_change_in_stock_num decimal(18,2), b2b_change_in_stock_amount_in_tax decimal(18,2),
  b2b_change_in_stock_amount_no_tax decimal(18,2), b2b_change_out_stock_num decimal(18,2),
  b2b_change_out_stock_amount_in_tax decimal(18,2), b2b_change_out_stock_amount_no_tax decimal(18,2),
  b2c_change_in_stock_num decimal(18,2), b2c_change_in_stock_amount_in_tax decimal(18,2),
  b2c_change_in_stock_amount_no_tax decimal(18,2), b2c_change_out_stock_num decimal(18,2),
  b2c_change_out_stock_amount_in_tax decimal(18,2), b2c_change_out_stock_amount_no_tax decimal(18,2),
  opluso_change_in_stock_num decimal(18,2), opluso_change_in_stock_amount_in_tax decimal(18,2),
  opluso_change_in_stock_amount_no_tax decimal(18,2), opluso_change_out_stock_num decimal(18,2),
  opluso_change_out_stock_amount_in_tax decimal(18,2), opluso_change_out_stock_amount_no_tax decimal(18,2),
  frozen_stock_num decimal(18,2), frozen_stock_amount_in_tax decimal(18,2), frozen_stock_amount_no_tax decimal(18,2),
  data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiMpStoreStockDaily
CREATE TABLE IF NOT EXISTS erp_dr.bi_mp_store_stock_daily (
  merchant_id bigint, merchant_product_id bigint, company_id bigint, root_merchant_id bigint, merchant_code string,
  merchant_name string, merchant_product_code string, merchant_product_barcode string, merchant_product_name string,
  merchant_product_standard string, third_party_category string, product_id bigint, product_category_id bigint,
  product_category_code string, product_category_name string, product_first_category_id bigint,
  product_first_category_code string, product_first_category_name string, brand_id bigint, brand_name string,
  merchant_category_id bigint, merchant_category_code string, merchant_category_name string,
  change_in_stock_num decimal(18,2), change_in_stock_amount_in_tax decimal(18,2),
  change_in_stock_amount_no_tax decimal(18,2), change_out_stock_num decimal(18,2),
  change_out_stock_amount_in_tax decimal(18,2), change_out_stock_amount_no_tax decimal(18,2),
  erp_change_in_stock_num decimal(18,2), erp_change_in_stock_amount_in_tax decimal(18,2),
  erp_change_in_stock_amount_no_tax decimal(18,2), erp_change_out_stock_num decimal(18,2),
  erp_change_out_stock_amount_in_tax decimal(18,2), erp_change_out_stock_amount_no_tax decimal(18,2),
  b2b_change_in_stock_num decimal(18,2), b2b_change_in_stock_amount_in_tax decimal(18,2),
  b2b_change_in_stock_amount_no_tax decimal(18,2), b2b_change_out_stock_num decimal(18,2),
  b2b_change_out_stock_amount_in_tax decimal(18,2), b2b_change_out_stock_amount_no_tax decimal(18,2),
  b2c_change_in_stock_num decimal(18,2), b2c_change_in_stock_amount_in_tax decimal(18,2),
  b2c_change_in_stock_amount_no_tax decimal(18,2), b2c_change_out_stock_num decimal(18,2),
  b2c_change_out_stock_amount_in_tax decimal(18,2), b2c_change_out_stock_amount_no_tax decimal(18,2),
  opluso_change_in_stock_num decimal(18,2), opluso_change_in_stock_amount_in_tax decimal(18,2),
  opluso_change_in_stock_amount_no_tax decimal(18,2), opluso_change_out_stock_num decimal(18,2),
  opluso_change_out_stock_amount_in_tax decimal(18,2), opluso_change_out_stock_amount_no_tax decimal(18,2),
  stock_num decimal(18,2), stock_amount_in_tax decimal(18,2), stock_amount_no_tax decimal(18,2),
  frozen_stock_num decimal(18,2), frozen_stock_amount_in_tax decimal(18,2), frozen_stock_amount_no_tax decimal(18,2),
  stock_age decimal(18,2), latest_b2b_sale_date string, b2b_sale_num decimal(18,2),
  b2b_sale_amount_in_tax decimal(18,2), b2b_sale_amount_no_tax decimal(18,2), b2b_actual_delivery_num decimal(18,2),
  b2b_actual_delivery_amount_in_tax decimal(18,2), b2b_actual_delivery_amount_no_tax decimal(18,2), data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiMerchantCategoryStockDaily
CREATE TABLE IF NOT EXISTS erp_dr.bi_merchant_category_stock_daily (
  merchant_id bigint, first_category_id bigint, company_id bigint, root_merchant_id bigint, merchant_code string,
  merchant_name string, first_category_code string, first_category_name string, change_in_stock_num decimal(18,2),
  change_in_stock_amount_in_tax decimal(18,2), change_in_stock_amount_no_tax decimal(18,2),
  change_out_stock_num decimal(18,2), change_out_stock_amount_in_tax decimal(18,2),
  change_out_stock_amount_no_tax decimal(18,2), erp_change_in_stock_num decimal(18,2),
  erp_change_in_stock_amount_in_tax decimal(18,2), erp_change_in_stock_amount_no_tax decimal(18,2),
  erp_change_out_stock_num decimal(18,2), erp_change_out_stock_amount_in_tax decimal(18,2),
  erp_change_out_stock_amount_no_tax decimal(18,2), b2b_change_in_stock_num decimal(18,2),
  b2b_change_in_stock_amount_in_tax decimal(18,2), b2b_change_in_stock_amount_no_tax decimal(18,2),
  b2b_change_out_stock_num decimal(18,2), b2b_change_out_stock_amount_in_tax decimal(18,2),
  b2b_change_out_stock_amount_no_tax decimal(18,2), b2c_change_in_stock_num decimal(18,2),
  b2c_change_in_stock_amount_in_tax decimal(18,2), b2c_change_in_stock_amount_no_tax decimal(18,2),
  b2c_change_out_stock_num decimal(18,2), b2c_change_out_stock_amount_in_tax decimal(18,2),
  b2c_change_out_stock_amount_no_tax decimal(18,2), opluso_change_in_stock_num decimal(18,2),
  opluso_change_in_stock_amount_in_tax decimal(18,2), opluso_change_in_stock_amount_no_tax decimal(18,2),
  opluso_change_out_stock_num decimal(18,2), opluso_change_out_stock_amount_in_tax decimal(18,2),
  opluso_change_out_stock_amount_no_tax decimal(18,2), stock_num decimal(18,2), stock_amount_in_tax decimal(18,2),
  stock_amount_no_tax decimal(18,2), frozen_stock_num decimal(18,2), frozen_stock_amount_in_tax decimal(18,2),
  frozen_stock_amount_no_tax decimal(18,2), stock_age decimal(18,2), sku_num bigint, spu_num bigint,
  zero_stock_sku_num bigint, unsale_b2b_sku_num bigint, b2b_sale_sku_num bigint, b2b_sale_num decimal(18,2),
  b2b_sale_amount_in_tax decimal(18,2), b2b_sale_amount_no_tax decimal(18,2), b2b_actual_delivery_num decimal(18,2),
  b2b_actual_delivery_amount_in_tax decimal(18,2), b2b_actual_delivery_amount_no_tax decimal(18,2), data_dt string
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
