// Stands in for Hue, the web front of Hive and Oozie that 006_web's HueUtil calls: the login (a session cookie for the
// user and password of the settings hue.username, hue.password; that user, its home folder and trash are made at the
// start when missing), documents in Hue's own database (hue.desktop_document2 on the MySQL of jdbc.url): import, workflow save and
// delete, owner checked; the notebook's Hive sessions and statements and the autocomplete lists of databases, tables
// and columns, run on the local Spark metastore by HiveCatalog in a JVM of its own (this JVM's java, options and class
// path), one call at a time. On 127.0.0.1; main() serves at the port of hue.servers until killed; tests call start(port).
package com.calvatro.horse.stubs.hue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.stubs.HttpStandin;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HueServer extends HttpStandin {
    private final Properties settings;
    /** login session id -> user name */
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public HueServer(Properties settings) {
        this.settings = settings;
    }

    /** Starts serving; the user of hue.username gets its Hue account, home folder and trash if it has none. */
    public HueServer start(int port) throws IOException, SQLException {
        String user = settings.getProperty("hue.username");
        try (Connection db = db()) {
            update(db, "INSERT IGNORE INTO hue.auth_user (username) VALUES (?)", user);
            int owner = owner(db, user);
            if (one(db, "SELECT id FROM hue.desktop_document2 WHERE owner_id = ? AND type = 'directory' AND name = '' AND parent_directory_id IS NULL", owner) == null) {
                update(db, "INSERT INTO hue.desktop_document2 (owner_id, name, uuid, type, last_modified) VALUES (?, '', ?, 'directory', now())", owner, uuid());
                Object home = one(db, "SELECT max(id) FROM hue.desktop_document2 WHERE owner_id = ?", owner);
                update(db, "INSERT INTO hue.desktop_document2 (owner_id, parent_directory_id, name, uuid, type, last_modified)"
                        + " VALUES (?, ?, '.Trash', ?, 'directory', now())", owner, home, uuid());
            }
        }
        serve(port);
        return this;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String reply;
        try {
            String user = user(exchange.getRequestHeaders().getFirst("Cookie"));
            if ("/accounts/login/".equals(path)) {
                // Only the single account of hue.username with the password hue.password can log
                // in here, unlike Hue, which checks the name against the accounts in its own user
                // table.
                reply = login(exchange, form(body));
                code = reply.isEmpty() ? 302 : 200;
            } else if (user == null) {
                code = 401;
                reply = "login required";
            } else if ("/desktop/api2/doc/import".equals(path)) {
                reply = importDocuments(user, body);
            } else if ("/oozie/editor/workflow/save/".equals(path)) {
                Map<String, String> form = form(body);
                reply = saveWorkflow(user, form.get("layout"), JSON.parseObject(form.get("workflow")));
            } else if ("/oozie/editor/workflow/delete/".equals(path)) {
                reply = deleteWorkflows(user, JSON.parseArray(form(body).get("selection")));
            } else if ("/notebook/api/create_session".equals(path)) {
                // Hands back a counter id and a random session_id without opening any session,
                // unlike Hue, which opens a session on its Hive server.
                reply = new JSONObject().fluentPut("status", 0).fluentPut("session", new JSONObject().fluentPut("id", ids.incrementAndGet())
                        .fluentPut("type", "hive").fluentPut("session_id", UUID.randomUUID().toString())).toJSONString();
            } else if ("/notebook/api/close_session".equals(path)) {
                // Nothing is closed here; the session posted is only echoed back.
                reply = new JSONObject().fluentPut("status", 0).fluentPut("session", JSON.parseObject(form(body).get("session"))).toJSONString();
            } else if ("/notebook/api/execute/hive".equals(path)) {
                // The statement runs to its end before the answer, and the answer always says
                // has_result_set false, so a query's rows are dropped, unlike Hue, which starts
                // the statement and lets the client poll its status and fetch the rows.
                reply = execute(JSON.parseObject(form(body).get("snippet")));
            } else if (path.startsWith("/notebook/api/autocomplete")) {
                reply = autocomplete(path.substring("/notebook/api/autocomplete".length()).split("/"));
            } else {
                code = 404;
                reply = "no endpoint " + path;
            }
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e);
        }
        reply(exchange, code, "application/json;charset=UTF-8", reply);
    }

    /** Logs in: a redirect with the session cookie (empty reply), or the login page again. */
    private String login(HttpExchange exchange, Map<String, String> form) {
        String user = settings.getProperty("hue.username");
        if (user == null || !user.equals(form.get("username")) || !settings.getProperty("hue.password", "").equals(form.get("password"))) {
            return "<html>login failed: invalid username or password</html>";
        }
        String session = uuid();
        logins.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Location", "/");
        return "";
    }

    /** Adds the documents of the multipart part "documents" (Hue's export: model desktop.document2, fields) to the user's. */
    private String importDocuments(String user, String multipart) throws SQLException {
        int start = multipart.indexOf("\r\n\r\n") + 4;
        String boundary = multipart.substring(0, multipart.indexOf("\r\n"));
        JSONArray documents = JSON.parseArray(multipart.substring(start, multipart.indexOf("\r\n" + boundary, start)));
        try (Connection db = db()) {
            int owner = owner(db, user);
            for (Object document : documents) {
                JSONObject fields = ((JSONObject) document).getJSONObject("fields");
                JSONArray parent = fields.getJSONArray("parent_directory");
                Object dir = parent == null || parent.isEmpty() ? null : parent.get(0) instanceof Number ? parent.get(0)
                        : one(db, "SELECT id FROM hue.desktop_document2 WHERE uuid = ?", parent.get(0));
                if (dir == null) {
                    dir = one(db, "SELECT id FROM hue.desktop_document2 WHERE owner_id = ? AND type = 'directory' AND name = '' AND parent_directory_id IS NULL", owner);
                }
                String uuid = fields.getString("uuid") == null ? uuid() : fields.getString("uuid");
                if (update(db, "UPDATE hue.desktop_document2 SET name = ?, data = ?, parent_directory_id = ?, last_modified = now()"
                        + " WHERE uuid = ? AND owner_id = ?", fields.getString("name"), fields.getString("data"), dir, uuid, owner) == 0) {
                    update(db, "INSERT INTO hue.desktop_document2 (owner_id, parent_directory_id, name, uuid, type, data, last_modified)"
                            + " VALUES (?, ?, ?, ?, ?, ?, now())", owner, dir, fields.getString("name"), uuid, fields.getString("type"), fields.getString("data"));
                }
            }
        }
        return new JSONObject().fluentPut("status", 0).fluentPut("message", "Imported " + documents.size() + " documents").toJSONString();
    }

    /** Saves a workflow: its document (workflow.id) gets the name and the data {layout, workflow}; without id a new one. */
    private String saveWorkflow(String user, String layout, JSONObject workflow) throws SQLException {
        try (Connection db = db()) {
            int owner = owner(db, user);
            String data = new JSONObject(true).fluentPut("layout", JSON.parse(layout)).fluentPut("workflow", workflow).toJSONString();
            Integer id = workflow.getInteger("id");
            String uuid = workflow.getString("uuid") == null ? uuid() : workflow.getString("uuid");
            if (id == null) {
                update(db, "INSERT INTO hue.desktop_document2 (owner_id, parent_directory_id, name, uuid, type, data, last_modified)"
                        + " SELECT ?, id, ?, ?, 'oozie-workflow2', ?, now() FROM hue.desktop_document2"
                        + " WHERE owner_id = ? AND type = 'directory' AND name = '' AND parent_directory_id IS NULL", owner, workflow.getString("name"), uuid, data, owner);
                id = (Integer) one(db, "SELECT id FROM hue.desktop_document2 WHERE uuid = ?", uuid);
            } else if (update(db, "UPDATE hue.desktop_document2 SET name = ?, data = ?, last_modified = now() WHERE id = ? AND owner_id = ?"
                    + " AND type = 'oozie-workflow2'", workflow.getString("name"), data, id, owner) == 0) {
                return new JSONObject().fluentPut("status", -1).fluentPut("message", "Document " + id + " does not exist or is not yours").toJSONString();
            }
            return new JSONObject(true).fluentPut("status", 0).fluentPut("id", id).fluentPut("uuid", uuid).fluentPut("message", "Saved !").toJSONString();
        }
    }

    /** Deletes the user's workflows of the selection (a list of {id}); any other answers the error. */
    private String deleteWorkflows(String user, JSONArray selection) throws SQLException {
        try (Connection db = db()) {
            int owner = owner(db, user);
            for (Object job : selection) {
                if (update(db, "DELETE FROM hue.desktop_document2 WHERE id = ? AND owner_id = ? AND type = 'oozie-workflow2'",
                        ((JSONObject) job).getInteger("id"), owner) == 0) {
                    return new JSONObject().fluentPut("status", -1).fluentPut("message", "Workflow " + job + " does not exist or is not yours").toJSONString();
                }
            }
        }
        return "{}";
    }

    private String execute(JSONObject snippet) throws IOException, InterruptedException {
        Object result = hive("sql", snippet.getString("database"), snippet.getString("statement"));
        if (result instanceof JSONObject) {
            return new JSONObject().fluentPut("status", 1).fluentPut("message", ((JSONObject) result).getString("error")).toJSONString();
        }
        String guid = uuid();
        return new JSONObject().fluentPut("status", 0).fluentPut("history_id", ids.incrementAndGet()).fluentPut("history_uuid", uuid())
                .fluentPut("handle", new JSONObject().fluentPut("statement_id", 0).fluentPut("statements_count", 1)
                        .fluentPut("has_more_statements", false).fluentPut("has_result_set", false).fluentPut("guid", guid)
                        .fluentPut("secret", uuid()).fluentPut("session_guid", uuid()).fluentPut("statement", snippet.getString("statement"))
                        .fluentPut("previous_statement_hash", Integer.toHexString(snippet.getString("statement").hashCode())))
                .toJSONString();
    }

    /** /notebook/api/autocomplete/[db[/table]]: the databases, a database's tables or a table's columns. */
    private String autocomplete(String[] parts) throws IOException, InterruptedException {
        Object result = parts.length < 2 || parts[1].isEmpty() ? hive("databases")
                : parts.length == 2 ? hive("tables", parts[1]) : hive("columns", parts[1], parts[2]);
        if (result instanceof JSONObject) {
            return new JSONObject().fluentPut("status", -1).fluentPut("error", ((JSONObject) result).getString("error")).toJSONString();
        }
        String key = parts.length < 2 || parts[1].isEmpty() ? "databases" : parts.length == 2 ? "tables_meta" : "extended_columns";
        return new JSONObject().fluentPut("status", 0).fluentPut(key, result).toJSONString();
    }

    /** Runs HiveCatalog with the arguments in a JVM like this one and returns what it printed (a list, or {error}). */
    private synchronized Object hive(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!option.startsWith("-agentlib") && !option.startsWith("-javaagent")) {
                command.add(option);
            }
        }
        command.add("-Dspark.master=local[1]");
        command.add("-Dspark.ui.enabled=false");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(HiveCatalog.class.getName());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        int at = out.lastIndexOf("hive-result ");
        if (at < 0) {
            return new JSONObject().fluentPut("error", "Hive exited with " + process.exitValue());
        }
        return JSON.parse(out.substring(at + "hive-result ".length()).trim());
    }

    private String user(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && "sessionid".equals(pair[0]) && logins.containsKey(pair[1])) {
                return logins.get(pair[1]);
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private Connection db() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("jdbc.url"), settings.getProperty("jdbc.username"), settings.getProperty("jdbc.password", ""));
    }

    private static int owner(Connection db, String user) throws SQLException {
        return (Integer) one(db, "SELECT id FROM hue.auth_user WHERE username = ?", user);
    }

    private static Object one(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getObject(1) : null;
            }
        }
    }

    private static int update(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** Serves at the port of hue.servers, with the settings of /data/config/*.properties. */
    public static void main(String[] args) throws IOException, SQLException {
        Properties settings = settings();
        String host = settings.getProperty("hue.servers", "127.0.0.1:18092");
        int port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
        new HueServer(settings).start(port);
        System.out.println("Hue stand-in on 127.0.0.1:" + port);
    }
}
