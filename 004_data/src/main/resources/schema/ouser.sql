-- The CRM tasks of the user centre (database ouser) that crm.report.CrmImportMktConfig imports into Hive: tasks, their
-- nodes (run flow: the nodes each depends on; node data: its settings as JSON) and per-node send statistics.
CREATE DATABASE IF NOT EXISTS ouser DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS ouser.mkt_task (
  id bigint PRIMARY KEY, task_name varchar(200), status int, task_type int, is_deleted int DEFAULT 0, company_id bigint,
  create_time datetime, update_time datetime, task_rules text
);

CREATE TABLE IF NOT EXISTS ouser.mkt_task_node (
  id bigint PRIMARY KEY, task_id bigint, node_code varchar(50), exec_start_time datetime, exec_end_time datetime,
  company_id bigint, is_deleted int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ouser.mkt_task_run_flow (
  id bigint AUTO_INCREMENT PRIMARY KEY, node_id bigint, depend_node_ids varchar(500), is_deleted int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ouser.mkt_task_node_data (
  id bigint AUTO_INCREMENT PRIMARY KEY, node_id bigint, json_values text, is_deleted int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ouser.mkt_task_statistics (
  id bigint PRIMARY KEY, task_id bigint, node_id bigint, sms_count bigint, sms_success_count bigint,
  sms_fail_count bigint, wechat_count bigint, wechat_success_count bigint, wechat_fail_count bigint,
  coupon_count bigint, is_deleted int DEFAULT 0, company_id bigint
);
