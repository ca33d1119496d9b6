/*
 * Writes a spark_SubJob_Parmeters row for the test env into bi.env_config, has the service reload
 * its settings, and reads them back through getEnvConfig. This checks how the pipe-separated
 * key=value string is split into a JSON object.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * /spark/reloadEnvConfig.do and /spark/getEnvConfig.do over the service's bi.env_config.
 */
public class EnvConfigEndpointsTest {

    @Test
    public void getEnvConfigReadsTheSettingsAfterAReload() {
        // Deleting first lets the insert run on every test run without a second row for the same
        // env and key.
        JDBC.update("DELETE FROM bi.env_config WHERE env = ? AND config_key = 'spark_SubJob_Parmeters'", ENV);
        // Pairs are separated by '|' and each is split at its first '='. That gives password the
        // value a=b and es_port an empty value.
        JDBC.update("INSERT INTO bi.env_config (env, config_key, config_value) VALUES (?, 'spark_SubJob_Parmeters', ?)", ENV,
                "username=reader|password=a=b|jdbc_url=jdbc:mysql://127.0.0.1:3306/bi|es_nodes=127.0.0.1|es_port=|es_user=elastic|es_pass=changeme");

        // the service holds the settings it loaded until a reload
        assertEquals("success", post("/spark/reloadEnvConfig.do"));
        // The reply is the parsed pairs as one JSON object keyed by setting name.
        JsonObject params = JsonParser.parseString(post("/spark/getEnvConfig.do", "env", ENV)).getAsJsonObject();

        assertEquals("reader", params.get("username").getAsString());
        // a value keeps the '=' after the first one, and an empty value is read as ""
        assertEquals("a=b", params.get("password").getAsString());
        assertEquals("jdbc:mysql://127.0.0.1:3306/bi", params.get("jdbc_url").getAsString());
        assertEquals("127.0.0.1", params.get("es_nodes").getAsString());
        assertEquals("", params.get("es_port").getAsString());
        assertEquals("elastic", params.get("es_user").getAsString());
        assertEquals("changeme", params.get("es_pass").getAsString());
    }
}
