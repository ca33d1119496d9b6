-- Hive tables of the erp_ds database (the older erp schema): text, fields split by \u0001, partitioned by env (and dt
-- where a job reads or writes one day). Columns in the order the job writes them; load with bin/spark-sql -f.
CREATE DATABASE IF NOT EXISTS erp_ds;

-- stock movements, read by BiMpStoreStockWarehouseTurnoverInc
CREATE TABLE IF NOT EXISTS erp_ds.mp_store_stock_warehouse_turnover_inc (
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
  inventory_supplier_id bigint, channel_type int
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.merchant (
  id bigint, company_id bigint, merchant_code string, name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.merchant_product (
  id bigint, company_id bigint, code string, barcode string, chinese_name string, standard string,
  third_party_category string, product_id bigint, merchant_category_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.product (
  id bigint, company_id bigint, category_tree_node_id bigint, brand_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.category (
  id bigint, company_id bigint, category_code string, name string, first_category_id bigint
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.brand (
  id bigint, company_id bigint, name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

CREATE TABLE IF NOT EXISTS erp_ds.supplier_info (
  id bigint, company_id bigint, supplier_code string, supplier_name string
) PARTITIONED BY (env string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;

-- wholesale lines, read by BiMpStoreStockDaily
CREATE TABLE IF NOT EXISTS erp_ds.wholesale_product_inc (
  sale_org_id bigint, merchant_product_id bigint, company_id bigint, source_type int, sale_count decimal(18,2),
  sale_price_include_tax decimal(18,2), sale_price_not_include_tax decimal(18,2)
) PARTITIONED BY (env string, dt string) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\u0001' STORED AS TEXTFILE;
