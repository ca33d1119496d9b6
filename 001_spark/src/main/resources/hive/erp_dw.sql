-- Hive tables of the erp_dw database (the older erp schema): text, fields split by \u0001, partitioned by env (and dt
-- where a job reads or writes one day). Columns in the order the job writes them; load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS erp_dw;

-- BiMpStoreStockWarehouseTurnoverInc
CREATE TABLE IF NOT EXISTS erp_dw.bi_mp_store_stock_warehouse_turnover_inc (
  id bigint, merchant_product_id bigint, root_merchant_id bigint, supplier_id bigint, merchant_id bigint,
  store_stock_ref bigint, warehouse_stock_ref bigint, adjust_sheet_ref bigint, ref_type int, ref_obj string,
  inventory_batch string, turnover_type int, turnover_detail_type int, mp_bar_code_ref bigint,
  stock_change_standard decimal(18,2), stock_change decimal(18,2), stock_measure string,
  purchase_price_with_tax decimal(18,2), purchase_tax_rate decimal(18,2), purchase_price_without_tax decimal(18,2),
  init_cost decimal(18,2), overflow_amount decimal(18,2), discount_price decimal(18,2), sales_price decimal(18,2),
  offset_amount decimal(18,2), trade_time string, create_time string, source int, company_id bigint, ref_code string,
  receipt_source int, goods_quantity_left decimal(18,2), contract_type int, first_category_id bigint,
  category_id bigint, overflow_amount_without_tax decimal(18,2), offset_amount_without_tax decimal(18,2),
  call_batch_id string, warehouse_id bigint, manufacture_date string, inventory_batch_create_time string,
  inventory_supplier_id bigint, channel_type int, merchant_code string, merchant_name string,
  merchant_product_code string, merchant_product_barcode string, merchant_product_name string,
  merchant_product_standard string, third_party_category string, product_id bigint, product_category_id bigint,
  product_category_code string, product_category_name string, product_first_category_id bigint,
  product_first_category_code string, product_first_category_name string, brand_id bigint, brand_name string,
  supplier_code string, supplier_name string, merchant_category_id bigint, merchant_category_code string,
  merchant_category_name string, change_stock_num decimal(18,2), change_stock_amount_in_tax decimal(18,2),
  change_stock_amount_no_tax decimal(18,2), frozen_stock_num decimal(18,2), frozen_stock_amount_in_tax decimal(18,2),
  frozen_stock_amount_no_tax decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- BiInventoryBatchStockInc
CREATE TABLE IF NOT EXISTS erp_dw.bi_inventory_batch_stock_inc (
  warehouse_stock_ref bigint, company_id bigint, merchant_id bigint, merchant_product_id bigint, supplier_id bigint,
  contract_type int, purchase_tax_rate decimal(18,2), root_merchant_id bigint, merchant_code string,
  merchant_name string, merchant_product_code string, merchant_product_barcode string, merchant_product_name string,
  merchant_product_standard string, third_party_category string, product_id bigint, product_category_id bigint,
  product_category_code string, product_category_name string, product_first_category_id bigint,
  product_first_category_code string, product_first_category_name string, brand_id bigint, brand_name string,
  supplier_code string, supplier_name string, merchant_category_id bigint, merchant_category_code string,
  merchant_category_name string, warehouse_id bigint, manufacture_date string, inventory_batch_create_time string,
  stock_num decimal(18,2), stock_amount_in_tax decimal(18,2), stock_amount_no_tax decimal(18,2),
  frozen_stock_num decimal(18,2), frozen_stock_amount_in_tax decimal(18,2), frozen_stock_amount_no_tax decimal(18,2),
  stock_age decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
