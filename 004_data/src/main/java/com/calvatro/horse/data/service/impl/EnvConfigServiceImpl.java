/*
 * Keeps every env_config row that has a non-null value in one read-only map keyed
 * env_companyId_merchantId_configKey, and answers lookups from that map until the next reload. The
 * constructor registers reload with DBCacheManager under the class's simple name, so the manager
 * can refresh the map. The first read loads the map if no reload has run yet.
 */
package com.calvatro.horse.data.service.impl;

import com.calvatro.horse.data.dao.bi.EnvConfigMapper;
import com.calvatro.horse.data.manager.DBCacheManager;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.misc.EnvConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("envConfigService")
public class EnvConfigServiceImpl implements EnvConfigService {
    @Autowired
    private EnvConfigMapper envConfigMapper;

    /**
     * Volatile so a reader sees the whole map that a reload publishes; each reload swaps in a new
     * unmodifiable map rather than changing this one.
     */
    private volatile Map<String, String> configs;

    public EnvConfigServiceImpl() {
        DBCacheManager.instance.register(getClass().getSimpleName(), this::reload);
    }

    @Override
    public String get(String key, String env) {
        // Only env-wide rows, stored with company and merchant -1, match; get("horse_core_url",
        // "prod") looks up prod_-1_-1_horse_core_url.
        return getConfigs().get(env + "_-1_-1_" + key);
    }

    @Override
    public Map<String, String> getConfigs() {
        if (configs == null) {
            reload();
        }
        return configs;
    }

    @Override
    public synchronized void reload() {
        Map<String, String> loaded = new HashMap<>();
        for (EnvConfig config : envConfigMapper.queryAllConfigData()) {
            // the map ends up in java.util.Properties, which takes no null value
            if (config.getConfigValue() != null) {
                loaded.put(config.getEnv() + "_" + config.getCompanyId() + "_" + config.getMerchantId() + "_" + config.getConfigKey(), config.getConfigValue());
            }
        }
        // Assigned only after the loop, so readers keep the old map while rows are read; if the
        // query throws, the old map stays in place.
        configs = Collections.unmodifiableMap(loaded);
    }
}
