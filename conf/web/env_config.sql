-- The env_config rows of env "local" that the web service (bin/web) reads: horse-core at the stand-in's address
-- (horse_core_url in conf/config/web.properties), the job settings of getEnvConfig.do and the CRM user search's
-- Elasticsearch node and MongoDB (crm_calc_params: bin/mongo-local), on the local MariaDB;
-- the resources of the jobs submitted to the local YARN (bin/yarn-local), also for the streaming jobs' env real_time.
-- bin/web loads this file; running it again puts the same rows back.
DELETE FROM bi.env_config WHERE env IN ('local', 'real_time') AND company_id = -1 AND merchant_id = -1
  AND config_key IN ('horse_core_url', 'spark_SubJob_Parmeters', 'spark_params', 'crm_calc_params');
INSERT INTO bi.env_config (env, config_key, config_value) VALUES
  ('local', 'horse_core_url', 'http://127.0.0.1:18091'),
  ('local', 'spark_SubJob_Parmeters', 'jdbc_url=jdbc:mysql://127.0.0.1:3306/bi|username=root|password=|es_nodes=127.0.0.1|es_port=9200'),
  ('local', 'crm_calc_params', 'es_nodes=127.0.0.1|es_port=9200|mongodb_url=mongodb://127.0.0.1:27017'),
  ('local', 'spark_params', 'driverMemory=512m|executorMemory=512m|executorNum=1|executorCores=1|shufflePartitions=4'),
  ('real_time', 'spark_params', 'driverMemory=512m|executorMemory=512m|executorNum=1');
