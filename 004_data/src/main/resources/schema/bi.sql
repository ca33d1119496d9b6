-- Tables of the bi database that 004_data's services and called mappers read or write.
CREATE DATABASE IF NOT EXISTS bi DEFAULT CHARACTER SET utf8mb4;

-- settings per env, company and merchant (-1 = all); EnvConfigService, Spark jobs (EnvConfigUtil)
CREATE TABLE IF NOT EXISTS bi.env_config (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company_id bigint NOT NULL DEFAULT -1,
  merchant_id bigint NOT NULL DEFAULT -1,
  env varchar(64) NOT NULL,
  config_key varchar(128) NOT NULL,
  config_value text,
  pool_name varchar(64)
);

-- data sources of each env; DataSourceUnifiedMapper
CREATE TABLE IF NOT EXISTS bi.data_source (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name varchar(128),
  type varchar(32),
  config text,
  description varchar(512),
  code varchar(64) NOT NULL,
  env varchar(64) NOT NULL,
  UNIQUE KEY uk_env_code (env, code)
);

-- field mapping of an import workflow; DataSourceFieldMap
CREATE TABLE IF NOT EXISTS bi.data_source_field_map (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  workflow_code varchar(128) NOT NULL,
  env varchar(64) NOT NULL,
  hive_table varchar(256),
  field_mapper text,
  UNIQUE KEY uk_workflow_env (workflow_code, env)
);

-- requests sent to Hue for a workflow; DataSourceMappingLog
CREATE TABLE IF NOT EXISTS bi.data_source_mapping_log (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  workflow_code varchar(128) NOT NULL,
  env varchar(64) NOT NULL,
  request_type varchar(32),
  before_data mediumtext,
  request_data mediumtext,
  request_inter_type varchar(32),
  status text
);

-- daily size of each Hive table, copied from the metastore; ClusterInnerMapper
CREATE TABLE IF NOT EXISTS bi.bi_hive_table_info (
  data_dt varchar(10) NOT NULL,
  db_name varchar(128) NOT NULL,
  table_name varchar(256) NOT NULL,
  num_rows bigint,
  total_size bigint,
  num_files bigint
);

-- Insight stores, devices and visitors; InsightService (a rerun replaces the rows it had)
CREATE TABLE IF NOT EXISTS bi.insight_store (
  store_id varchar(64) NOT NULL PRIMARY KEY,
  store_name varchar(256),
  service_account_list text
);
CREATE TABLE IF NOT EXISTS bi.insight_storage (
  store_id varchar(64) NOT NULL,
  storage_code bigint NOT NULL,
  storage_name varchar(256),
  PRIMARY KEY (store_id, storage_code)
);
CREATE TABLE IF NOT EXISTS bi.insight_camera (
  store_id varchar(64) NOT NULL,
  camera_id int NOT NULL,
  camera_name varchar(256),
  PRIMARY KEY (store_id, camera_id)
);
CREATE TABLE IF NOT EXISTS bi.insight_region (
  store_id varchar(64) NOT NULL,
  region_id int NOT NULL,
  region_name varchar(256),
  PRIMARY KEY (store_id, region_id)
);
CREATE TABLE IF NOT EXISTS bi.insight_line (
  store_id varchar(64) NOT NULL,
  line_id int NOT NULL,
  line_name varchar(256),
  PRIMARY KEY (store_id, line_id)
);
CREATE TABLE IF NOT EXISTS bi.insight_point (
  store_id varchar(64) NOT NULL,
  point_id int NOT NULL,
  point_name varchar(256),
  PRIMARY KEY (store_id, point_id)
);
CREATE TABLE IF NOT EXISTS bi.insight_user (
  user_id varchar(64) NOT NULL PRIMARY KEY,
  gender varchar(16),
  age int
);
CREATE TABLE IF NOT EXISTS bi.insight_user_timeline (
  store_id varchar(64) NOT NULL,
  user_id varchar(64) NOT NULL,
  camera_id int NOT NULL,
  begin_time varchar(19) NOT NULL,
  end_time varchar(19),
  PRIMARY KEY (store_id, user_id, camera_id, begin_time)
);
CREATE TABLE IF NOT EXISTS bi.insight_sku_timeline (
  store_id varchar(64) NOT NULL,
  camera_id int NOT NULL,
  begin_time varchar(19) NOT NULL,
  end_time varchar(19),
  sku_id varchar(64) NOT NULL,
  count int,
  PRIMARY KEY (store_id, camera_id, begin_time, sku_id)
);
CREATE TABLE IF NOT EXISTS bi.insight_storage_change_timeline (
  store_id varchar(64) NOT NULL,
  storage_code bigint NOT NULL,
  begin_time varchar(19) NOT NULL,
  end_time varchar(19),
  region_id int NOT NULL,
  change_count int,
  PRIMARY KEY (store_id, storage_code, begin_time, region_id)
);

-- labels: disease and symptom labels (label_type 2 and 3) written by 001_spark's DimDisease; read by the manual label jobs
CREATE TABLE IF NOT EXISTS bi.label (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  label_classify_code varchar(64),
  label_name varchar(255),
  label_value varchar(255),
  company_id bigint,
  label_type int,
  is_deleted tinyint NOT NULL DEFAULT 0
);

-- label classes: the content-topic classes written by 001_spark's BiContentTopicExport; read by the label and content jobs
CREATE TABLE IF NOT EXISTS bi.label_classify (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code varchar(64),
  label_classify_name varchar(255),
  parent_code varchar(64),
  label_classify_type int,
  label_classify_deputy_type int,
  level int,
  label_relevance_object int,
  sort int,
  is_available tinyint,
  create_username varchar(64),
  company_id bigint,
  is_deleted tinyint NOT NULL DEFAULT 0
);

-- crawler jobs: the company each crawl ran for; read by 001_spark's ProductMatch
CREATE TABLE IF NOT EXISTS bi.crawler_job (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  job_id bigint NOT NULL,
  merchant_id bigint NOT NULL
);

-- the merchant's products matched to crawled ones (columns named as the job's rows); written by ProductMatch
CREATE TABLE IF NOT EXISTS bi.product_match_result_message (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  jobid varchar(64), batchId varchar(64), productId varchar(64), productName varchar(255), productCode varchar(64),
  merchantCode varchar(64), merchantName varchar(255), proBrands varchar(512), proPrice decimal(18,2), proAvgCount double,
  proTotalCount varchar(64), proAvgPing double, proTotalPing double, opponProductCode varchar(64),
  opponProductName varchar(255), oppoPrice decimal(18,2), opponImageUrl varchar(512), opponSiteId bigint,
  oppoAvgCount double, oppoTotalCount varchar(64), oppoAvgPing double, oppoTotalPing double, score float, remarks text
);

-- crawled products of one crawl batch; written by CrawlerProductToMysql
CREATE TABLE IF NOT EXISTS bi.product_message_details (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  env varchar(64), companyId varchar(64), jobid varchar(64), merchantName varchar(255), source varchar(32),
  productid varchar(64), product_name varchar(255), pictureUrl varchar(512), market_price varchar(32),
  sell_price varchar(32), category varchar(128), brand varchar(128), total_count varchar(32), score varchar(32),
  ping_count varchar(32), source_channel varchar(32), insert_time datetime, update_time datetime, batchId varchar(64)
);

-- the recommendation results of HBase recommend_result; written by 001_spark's SparkExportRecommenResultData
CREATE TABLE IF NOT EXISTS bi.bi_recommend_result (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  guid varchar(64), items text, scene_code varchar(64), channel_code varchar(64), terminal_source varchar(32),
  task_id varchar(64), arithmetic varchar(64), company_id bigint, is_deleted int
);

-- MySQL copy of Hive ads.ads_crawler_data_analyze, as SparkExportHiveData exports a Hive db.t to bi.t
CREATE TABLE IF NOT EXISTS bi.ads_crawler_data_analyze (
  oppon_site_id int, company_id bigint, store_id bigint, store_name varchar(255), category_name varchar(255),
  category_id bigint, product_id bigint, product_name varchar(255), merchant_id bigint, merchant_name varchar(255),
  price_min_value double, price_max_value double, price_volatility_value double, current_price double,
  sale_min_value double, sale_max_value double, sale_volatility_value double, comment_num double
);

-- repeat purchase period per time range and member level; overwritten by 001_spark's UserRepeatTradePeriod
CREATE TABLE IF NOT EXISTS bi.ads_user_repeat_trade_period (
  time_range int, repeat_period int, member_level_id bigint, member_level_name varchar(255), sale_user_num bigint,
  sale_order_num bigint, sale_amount decimal(18,2), company_id bigint
);

-- crm.report: add-cart lists (products space-separated) that CrmImportMktConfig imports, and the CRM growth nodes'
-- member level-ups that CrmTaskReportCalc overwrites each day
CREATE TABLE IF NOT EXISTS bi.user_add_cart_mp (
  user_id bigint, mpIdList text, company_id bigint
);

CREATE TABLE IF NOT EXISTS bi.ads_crm_analysis_user_level_up (
  node_id bigint, user_id bigint, nickname varchar(255), mobile varchar(50), user_level_code varchar(50),
  is_level_up bigint, company_id bigint, growth_value bigint
);

-- crm.Manual{User,MP,Store}LabelCalc: the manual labels' classes they pick (label_type 1, change_type 1), and the users,
-- products and stores each label's condition finds (overwritten by the jobs)
ALTER TABLE bi.label_classify ADD COLUMN IF NOT EXISTS label_type int, ADD COLUMN IF NOT EXISTS change_type int;

CREATE TABLE IF NOT EXISTS bi.user_manual_label_relation (company_id bigint, label_id bigint, user_id bigint);
CREATE TABLE IF NOT EXISTS bi.mp_manual_label_relation (company_id bigint, label_id bigint, mp_id bigint);
CREATE TABLE IF NOT EXISTS bi.store_manual_label_relation (company_id bigint, label_id bigint, store_id bigint);
