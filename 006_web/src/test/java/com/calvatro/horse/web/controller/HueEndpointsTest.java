/*
 * Drives the /hue endpoints over HTTP against a local Hue server started on a free port, whose
 * address becomes the hue.servers setting used by the service and by HueUtil. Class setup clears
 * hue.desktop_document2 and the webtest rows of the field-map and mapping-log tables. That way the
 * workflow test can expect a single workflow document and exactly its own log entries. One test
 * lists Hive databases, tables and columns after creating a table through HueUtil. One walks a
 * workflow through create, edit and delete, and one creates, updates and reads a source in
 * bi.data_source.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.hue.HueServer;
import com.calvatro.horse.web.util.HueUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /hue endpoints over HTTP on the started service, against stubs' Hue stand-in (its documents in MariaDB's hue
 * database, its Hive calls on the tests' metastore): a table made through HueUtil's notebook call is listed with its
 * columns; a workflow is created, renamed and deleted with its field mapping and request log.
 */
public class HueEndpointsTest {
    private static HueServer hue;

    @BeforeClass
    public static void startHue() throws Exception {
        JDBC.update("DELETE FROM hue.desktop_document2");
        // Starting on port 0 lets the server take a free port, read back through port().
        hue = new HueServer(LocalConfigUtil.get()).start(0);
        // Set before any call so both the service and HueUtil send their Hue requests to this
        // server.
        LocalConfigUtil.get().setProperty("hue.servers", "127.0.0.1:" + hue.port());
        JDBC.update("DELETE FROM bi.data_source_field_map WHERE env = ?", WebServer.ENV);
        JDBC.update("DELETE FROM bi.data_source_mapping_log WHERE env = ?", WebServer.ENV);
    }

    @AfterClass
    public static void stopHue() {
        hue.stop();
    }

    /** Posts a JSON body to the service's path and returns the reply. */
    static String postJson(String path, String json) throws Exception {
        URL url = new URL("http://127.0.0.1:" + WebServer.APP.getEnvironment().getProperty("local.server.port") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject reply(String path, String json) throws Exception {
        return JsonParser.parseString(postJson(path, json)).getAsJsonObject();
    }

    @Test
    public void hiveDatabasesTablesAndColumnsComeFromTheMetastore() throws Exception {
        // dt is a partition column, yet the listing below returns it as the third column, with an
        // empty comment like page.
        assertEquals("success", HueUtil.submitHiveDDL("default", "create table if not exists hue_visits"
                + " (id bigint comment 'visit id', page string) partitioned by (dt string)"));
        // The database list is fetched with a plain GET, unlike the JSON POSTs used for the other
        // calls.
        URL dbList = new URL("http://127.0.0.1:" + WebServer.APP.getEnvironment().getProperty("local.server.port") + "/hue/getDBList.do");
        try (InputStream in = dbList.openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"default\""));
        }
        JsonObject tables = reply("/hue/getDBTableList.do", "{\"database\":\"default\"}");
        assertEquals("0", tables.get("code").getAsString());
        assertTrue(tables.get("data").toString(), tables.get("data").getAsJsonArray().toString().contains("\"hue_visits\""));
        JsonObject columns = reply("/hue/getDBTableColumns.do", "{\"database\":\"default\",\"hiveTable\":\"hue_visits\"}");
        assertEquals("[{\"name\":\"id\",\"type\":\"bigint\",\"comment\":\"visit id\"},{\"name\":\"page\",\"type\":\"string\",\"comment\":\"\"},"
                + "{\"name\":\"dt\",\"type\":\"string\",\"comment\":\"\"}]", columns.get("data").toString());
        JsonObject missing = reply("/hue/getDBTableColumns.do", "{\"database\":\"default\",\"hiveTable\":\"no_such_table\"}");
        // A missing table gives code -1 with its name in the message, and a request with no
        // hiveTable also gives -1.
        assertEquals("-1", missing.get("code").getAsString());
        assertTrue(missing.get("message").getAsString().contains("no_such_table"));
        assertEquals("-1", reply("/hue/getDBTableColumns.do", "{\"database\":\"default\"}").get("code").getAsString());
    }

    @Test
    public void aWorkflowIsCreatedRenamedAndDeletedInHue() throws Exception {
        // fieldMapper is JSON text nested inside the JSON body, hence the escaped quotes; it is
        // stored as that text in bi.data_source_field_map.
        String create = "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales\",\"database\":\"oms\",\"hiveTable\":\"ods.ods_oms_so_item_inc\","
                + "\"sql\":\"select id from so_item\",\"isInc\":1,\"fieldMapper\":\"{\\\"columnList\\\":[]}\"}";
        assertEquals("0", reply("/hue/createWorkflow.do", create).get("code").getAsString());
        // A second create with the same workflowCode is refused with a message rather than making
        // a second document.
        assertEquals("workflow已存在", reply("/hue/createWorkflow.do", create).get("message").getAsString());
        // A request that carries only env and workflowCode is refused with the parameter error
        // message.
        assertEquals("入参错误", reply("/hue/createWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_x\"}").get("message").getAsString());
        // Joining each workflow document to its parent shows it is filed in a folder named after
        // the env.
        Map<String, Object> doc = JDBC.queryForMap("SELECT d.name, d.type, d.data, p.name AS folder FROM hue.desktop_document2 d"
                + " JOIN hue.desktop_document2 p ON p.id = d.parent_directory_id WHERE d.type = 'oozie-workflow2'");
        assertEquals("wf_sales", doc.get("name"));
        assertEquals("webtest", doc.get("folder"));
        assertTrue(doc.get("data").toString().contains("ods.ods_oms_so_item_inc"));
        assertEquals("{\"columnList\":[]}", JDBC.queryForObject("SELECT field_mapper FROM bi.data_source_field_map"
                + " WHERE workflow_code = 'wf_sales' AND env = 'webtest'", String.class));

        // newWorkflowCode renames the workflow while the SQL and field mapper are replaced.
        JsonObject edit = reply("/hue/editWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales\",\"newWorkflowCode\":\"wf_sales2\","
                + "\"hiveTable\":\"ods.ods_oms_so_item_inc\",\"sql\":\"select id, mp_id from so_item\",\"fieldMapper\":\"{}\"}");
        assertEquals(edit.toString(), "0", edit.get("code").getAsString());
        assertEquals(List.of("wf_sales2"), JDBC.queryForList("SELECT name FROM hue.desktop_document2 WHERE type = 'oozie-workflow2'", String.class));
        String edited = JDBC.queryForObject("SELECT data FROM hue.desktop_document2 WHERE name = 'wf_sales2'", String.class);
        assertTrue(edited.contains("mp_id"));
        // the database, left out of the edit, keeps its value
        assertTrue(edited, edited.contains("\"value\":\"oms\""));
        assertEquals("{}", JDBC.queryForObject("SELECT field_mapper FROM bi.data_source_field_map WHERE workflow_code = 'wf_sales2'", String.class));
        // An edit carrying only env and workflowCode is refused.
        assertEquals("参数错误,修改失败", reply("/hue/editWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales\"}").get("message").getAsString());

        JDBC.update("INSERT INTO hue.auth_user (username) VALUES ('other')");
        // Handing the document to another user makes the delete below fail its owner check.
        JDBC.update("UPDATE hue.desktop_document2 SET owner_id = (SELECT id FROM hue.auth_user WHERE username = 'other') WHERE name = 'wf_sales2'");
        assertEquals("权限不足,这不是您的工作流!", reply("/hue/deleteWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales2\"}").get("message").getAsString());
        // Ownership goes back to mapred and the extra user is removed, so the delete can proceed
        // and the test can run again.
        JDBC.update("UPDATE hue.desktop_document2 SET owner_id = (SELECT id FROM hue.auth_user WHERE username = 'mapred') WHERE name = 'wf_sales2'");
        JDBC.update("DELETE FROM hue.auth_user WHERE username = 'other'");

        // On success the reply's text is in data, not in message.
        assertEquals("删除成功", reply("/hue/deleteWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales2\"}").get("data").getAsString());
        assertEquals(0, (int) JDBC.queryForObject("SELECT count(*) FROM hue.desktop_document2 WHERE type = 'oozie-workflow2'", Integer.class));
        // Deleting again finds no workflow of that name.
        assertEquals("workflow不存在", reply("/hue/deleteWorkflow.do", "{\"env\":\"webtest\",\"workflowCode\":\"wf_sales2\"}").get("message").getAsString());
        // Rows are read in id order: one per successful create, edit and delete. None of the
        // refused calls above left an entry.
        assertEquals(List.of("create_wf", "modify_wf", "delete_wf"), JDBC.queryForList("SELECT request_inter_type"
                + " FROM bi.data_source_mapping_log WHERE env = 'webtest' ORDER BY id", String.class));
    }

    @Test
    public void sourcesAreCreatedUpdatedAndReadInBiDataSource() throws Exception {
        // Clearing first keeps the create below from meeting an oms source left by an earlier run.
        JDBC.update("DELETE FROM bi.data_source WHERE env = 'webtest'");
        String source = "{\"env\":\"webtest\",\"code\":\"oms\",\"name\":\"orders\",\"type\":\"mysql\",\"config\":\"{\\\"jdbc_url\\\":\\\"jdbc:mysql://127.0.0.1:3306/oms\\\"}\"}";
        assertEquals("同步成功", reply("/hue/createSource.do", source).get("data").getAsString());
        // Swapping the code to crm names a source that does not exist, so the update fails.
        assertEquals("同步失败", reply("/hue/updateSource.do", source.replace("\"oms\"", "\"crm\"")).get("message").getAsString());
        // With the code kept as oms, the update succeeds and changes only the name.
        assertEquals("同步成功", reply("/hue/updateSource.do", source.replace("orders", "order lines")).get("data").getAsString());
        JsonObject read = reply("/hue/querySource.do", "{\"env\":\"webtest\",\"code\":\"oms\"}").getAsJsonObject("data");
        assertEquals("order lines", read.get("name").getAsString());
        assertEquals("{\"jdbc_url\":\"jdbc:mysql://127.0.0.1:3306/oms\"}", read.get("config").getAsString());
        // Creating a source whose code already exists is refused with code -1.
        assertEquals("-1", reply("/hue/createSource.do", source).get("code").getAsString());
    }
}
