package com.calvatro.horse.model.misc;

import java.io.Serializable;

/**
 * A row of env_config: one setting of an env, for a company and merchant (-1 = all).
 */
public class EnvConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long companyId;
    private Long merchantId;
    private String env;
    private String configKey;
    private String configValue;
    private String poolName;

    public Long getCompanyId() {
        return companyId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public String getEnv() {
        return env;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getConfigValue() {
        return configValue;
    }
}
