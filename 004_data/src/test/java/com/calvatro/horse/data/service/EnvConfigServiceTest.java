/*
 * Works against the database from TestContext. It writes rows for the data_test env and reloads
 * the bean. It then checks that get returns only env-wide rows and that a later table change shows
 * only after another reload.
 */
package com.calvatro.horse.data.service;

import static com.calvatro.horse.data.service.TestContext.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnvConfigServiceTest {
    private static final String ENV = "data_test";

    @Test
    public void answersFromTheTableAsLastLoaded() {
        // Removes earlier runs' rows so the env holds only the rows inserted below.
        JDBC.update("DELETE FROM bi.env_config WHERE env = ?", ENV);
        String insert = "INSERT INTO bi.env_config (company_id, merchant_id, env, config_key, config_value) VALUES (?, ?, ?, ?, ?)";
        // Company and merchant -1 make this an env-wide row, which get can find.
        JDBC.update(insert, -1, -1, ENV, "horse_core_url", "http://127.0.0.1:8081");
        JDBC.update(insert, 7, 8, ENV, "sms_cost", "0.05");
        EnvConfigService service = TestContext.SPRING.getBean(EnvConfigService.class);
        service.reload();

        assertEquals("http://127.0.0.1:8081", service.get("horse_core_url", ENV));
        assertNull(service.get("horse_core_url", "other_env"));
        // a company's row is no env-wide value, but the jobs get it under their key
        assertNull(service.get("sms_cost", ENV));
        assertEquals("0.05", service.getConfigs().get(ENV + "_7_8_sms_cost"));

        JDBC.update("UPDATE bi.env_config SET config_value = ? WHERE env = ? AND config_key = ?", "http://127.0.0.1:9091", ENV, "horse_core_url");
        // Still the old URL, because the map is rebuilt only by reload.
        assertEquals("http://127.0.0.1:8081", service.get("horse_core_url", ENV));
        service.reload();
        assertEquals("http://127.0.0.1:9091", service.get("horse_core_url", ENV));
    }
}
