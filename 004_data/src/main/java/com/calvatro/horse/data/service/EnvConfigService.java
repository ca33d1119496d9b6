package com.calvatro.horse.data.service;

import java.util.Map;

/**
 * The env_config settings, held in memory until reload().
 */
public interface EnvConfigService {

    /** The env-wide value of key (the row with company and merchant -1), or null. */
    String get(String key, String env);

    /** Every setting, keyed env_companyId_merchantId_configKey as DataSetRequest.getKey reads them. */
    Map<String, String> getConfigs();

    void reload();
}
