/*
 * Talks to a remote web server at HOST over plain HTTP to save, submit, import and delete workflow
 * documents, kill jobs, fetch table and column lists, and run one SQL statement in a server-side
 * session. Most calls first log in through loginAndGetSessionId. They send the returned id as a
 * sessionid Cookie header on one request, a POST everywhere except the GET in getWfStatus, and
 * reduce the reply to a string, a status code or a Gson-mapped model. Each call builds and closes
 * its own client, so calls share only static configuration and JSON templates. submitHiveDDL is
 * the multi-step path: create a session, fill the notebook and snippet templates, post them, then
 * close the session in its finally block. Most failures are logged and returned as null or an
 * error string rather than thrown.
 */
package com.calvatro.horse.web.util;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.model.hue.HIveSessionStatus;
import com.calvatro.horse.model.hue.HiveSubmitSqlStatus;
import com.calvatro.horse.model.hue.HiveTableColumns;
import com.calvatro.horse.model.hue.HueHiveTableListStatus;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and no field is reassigned after class initialisation. Calls therefore
 * share only the logger, the Gson instance and the constant templates.
 */
public class HueUtil {

    static Logger logger = LoggerFactory.getLogger(HueUtil.class);
    /**
     * One Gson instance maps every JSON reply that becomes a model object. Gson instances can be
     * shared across threads.
     */
    static Gson gson = new Gson();

    /**
     * Name of the cookie that loginAndGetSessionId picks out of the login reply. The other methods
     * send it back as "sessionid=<value>" in their Cookie headers.
     */
    public static final String COOKIE_SESSION_ID_KEY = "sessionid";
    private static final String HOST = LocalConfigUtil.get("hue.servers","hue.example");
    /**
     * loginUser and loginPsw are the form values each loginAndGetSessionId call from this class
     * posts. Like HOST, they are fixed at class initialisation.
     */
    private static final String loginUser = LocalConfigUtil.get("hue.username","mapred");
    private static final String loginPsw = LocalConfigUtil.get("hue.password","<hue-password>");

    /**
     * Session descriptor posted by closeHiveSession. ##_id_## sits unquoted and takes the numeric
     * session id; ##_session_id_## sits inside quotes and takes the session_id string, both from
     * the create_session reply. It has the same shape as the sessions entry embedded in
     * HIVE_NOTEBOOK.
     */
    private static final String closeSession = "{\"type\":\"hive\",\"properties\":[{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Files\",\"key\":\"files\",\"help_text\":\"Add one or more files, jars, or archives to the list of resources.\",\"type\":\"hdfs-files\"},{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Functions\",\"key\":\"functions\",\"help_text\":\"Add one or more registered UDFs (requires function name and fully-qualified class name).\",\"type\":\"functions\"},{\"nice_name\":\"Settings\",\"multiple\":true,\"key\":\"settings\",\"help_text\":\"Hive and Hadoop configuration properties.\",\"defaultValue\":[],\"type\":\"settings\",\"options\":[\"hive.map.aggr\",\"hive.exec.compress.output\",\"hive.exec.parallel\",\"hive.execution.engine\",\"mapreduce.job.queuename\"],\"value\":[]}],\"reuse_session\":true,\"id\":##_id_##,\"session_id\":\"##_session_id_##\"}";

    /**
     * Notebook form value for submitHiveDDL. ##_uuid_## gets a fresh random UUID, ##_sqlLength_##
     * and ##_time_## become bare numbers, and ##_dt_## becomes a formatted timestamp. ##_sql_##
     * and ##_database_## take JSON-escaped text inside quotes, and ##_id_## and ##_session_id_##
     * tie the embedded sessions entry to the session just created. Every other value is sent
     * exactly as written.
     */
    private static final String HIVE_NOTEBOOK = "{\"id\":null,\"uuid\":\"##_uuid_##\",\"name\":\"\",\"description\":\"\",\"type\":\"query-hive\",\"initialType\":\"hive\",\"coordinatorUuid\":null,\"isHistory\":true,\"isManaged\":false, \"parentSavedQueryUuid\": null,\"isSaved\":false,\"onSuccessUrl\":null,\"pubSubUrl\":null,\"isPresentationModeDefault\":false,\"isPresentationMode\":false,\"presentationSnippets\":{},\"isHidingCode\":false,\"snippets\":[{\"id\":\"null\",\"name\":\"\",\"type\":\"hive\",\"isBatchable\":true,\"aceCursorPosition\":{\"row\":0,\"column\":##_sqlLength_##},\"errors\":[],\"aceErrorsHolder\":[],\"aceWarningsHolder\":[],\"aceErrors\":[],\"aceWarnings\":[],\"editorMode\":true,\"dbSelectionVisible\":false,\"isSqlDialect\":true,\"database\":\"##_database_##\",\"currentQueryTab\":\"queryHistory\",\"pinnedContextTabs\":[],\"loadingQueries\":false,\"queriesHasErrors\":false,\"queriesCurrentPage\":1,\"queriesTotalPages\":1,\"queriesFilter\":\"\",\"queriesFilterVisible\":false,\"statementType\":\"text\",\"statementTypes\":[\"text\",\"file\"],\"statementPath\":\"\",\"externalStatementLoaded\":false,\"associatedDocumentLoading\":true,\"associatedDocumentUuid\":null,\"statement_raw\":\"##_sql_##\",\"statementsList\":[\"##_sql_##\"],\"aceSize\":100,\"status\":\"running\",\"statusForButtons\":\"executing\",\"properties\":{\"files\":[],\"functions\":[],\"arguments\":[],\"settings\":[]},\"viewSettings\":{\"placeHolder\":\"Example: SELECT * FROM tablename, or press CTRL + space\",\"sqlDialect\":true},\"variables\":[],\"hasCurlyBracketParameters\":true,\"variableNames\":[],\"variableValues\":{},\"statement\":\"##_sql_##\",\"result\":{\"id\":\"null\",\"type\":\"table\",\"hasResultset\":false,\"handle\":{\"has_more_statements\":false,\"statement_id\":0,\"statements_count\":1,\"previous_statement_hash\":\"null\"},\"meta\":[],\"rows\":null,\"hasMore\":false,\"statement_id\":0,\"statement_range\":{\"start\":{\"row\":0,\"column\":0},\"end\":{\"row\":0,\"column\":0}},\"statements_count\":1,\"previous_statement_hash\": null,\"metaFilter\":{\"query\":\"\",\"facets\":{},\"text\":[]},\"isMetaFilterVisible\":false,\"filteredMetaChecked\":true,\"filteredMeta\":[],\"fetchedOnce\":false,\"startTime\":\"##_dt_##\",\"endTime\":\"##_dt_##\",\"executionTime\":0,\"data\":[],\"explanation\":\"\",\"logs\":\"\",\"logLines\":0,\"hasSomeResults\":false},\"showGrid\":true,\"showChart\":false,\"showLogs\":true,\"progress\":0,\"jobs\":[],\"ddlNotification\":0.6020451552403634,\"delayedDDLNotification\":0.6020451552403634,\"isLoading\":false,\"resultsKlass\":\"results hive\",\"errorsKlass\":\"results hive alert alert-error\",\"is_redacted\":false,\"chartType\":\"bars\",\"chartSorting\":\"none\",\"chartScatterGroup\":null,\"chartScatterSize\":null,\"chartScope\":\"world\",\"chartTimelineType\":\"bar\",\"chartLimits\":[5,10,25,50,100],\"chartLimit\":null,\"chartX\":null,\"chartXPivot\":null,\"chartYSingle\":null,\"chartYMulti\":[],\"chartData\":[],\"chartMapType\":\"marker\",\"chartMapLabel\":null,\"chartMapHeat\":null,\"hasDataForChart\":false,\"previousChartOptions\":{\"chartLimit\":null,\"chartX\":null,\"chartXPivot\":null,\"chartYSingle\":null,\"chartMapType\":\"marker\",\"chartMapLabel\":null,\"chartMapHeat\":null,\"chartYMulti\":[],\"chartScope\":\"world\",\"chartTimelineType\":\"bar\",\"chartSorting\":\"none\",\"chartScatterGroup\":null,\"chartScatterSize\":null},\"isResultSettingsVisible\":false,\"settingsVisible\":false,\"checkStatusTimeout\":null,\"topRisk\":null,\"suggestion\":\"\",\"hasSuggestion\":null,\"compatibilityCheckRunning\":false,\"compatibilitySourcePlatform\":\"hive\",\"compatibilitySourcePlatforms\":[{\"name\":\"Teradata\",\"value\":\"teradata\"},{\"name\":\"Oracle\",\"value\":\"oracle\"},{\"name\":\"Netezza\",\"value\":\"netezza\"},{\"name\":\"Impala\",\"value\":\"impala\"},{\"name\":\"Hive\",\"value\":\"hive\"},{\"name\":\"DB2\",\"value\":\"db2\"},{\"name\":\"Greenplum\",\"value\":\"greenplum\"},{\"name\":\"MySQL\",\"value\":\"mysql\"},{\"name\":\"PostgreSQL\",\"value\":\"postgresql\"},{\"name\":\"Informix\",\"value\":\"informix\"},{\"name\":\"SQL Server\",\"value\":\"sqlserver\"},{\"name\":\"Sybase\",\"value\":\"sybase\"},{\"name\":\"Access\",\"value\":\"access\"},{\"name\":\"Firebird\",\"value\":\"firebird\"},{\"name\":\"ANSISQL\",\"value\":\"ansisql\"},{\"name\":\"Generic\",\"value\":\"generic\"}],\"compatibilityTargetPlatform\":\"hive\",\"compatibilityTargetPlatforms\":[{\"name\":\"Impala\",\"value\":\"impala\"},{\"name\":\"Hive\",\"value\":\"hive\"}],\"showOptimizer\":false,\"wasBatchExecuted\":false,\"isReady\":true,\"lastExecuted\":##_time_##,\"lastAceSelectionRowOffset\":0,\"executingBlockingOperation\":null,\"showLongOperationWarning\":false,\"formatEnabled\":true,\"isFetchingData\":false,\"isCanceling\":false}],\"selectedSnippet\":\"hive\",\"creatingSessionLocks\":[],\"sessions\":[{\"type\":\"hive\",\"properties\":[{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Files\",\"key\":\"files\",\"help_text\":\"Add one or more files, jars, or archives to the list of resources.\",\"type\":\"hdfs-files\"},{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Functions\",\"key\":\"functions\",\"help_text\":\"Add one or more registered UDFs (requires function name and fully-qualified class name).\",\"type\":\"functions\"},{\"nice_name\":\"Settings\",\"multiple\":true,\"key\":\"settings\",\"help_text\":\"Hive and Hadoop configuration properties.\",\"defaultValue\":[],\"type\":\"settings\",\"options\":[\"hive.map.aggr\",\"hive.exec.compress.output\",\"hive.exec.parallel\",\"hive.execution.engine\",\"mapreduce.job.queuename\"],\"value\":[]}],\"reuse_session\":true,\"id\":##_id_##,\"session_id\":\"##_session_id_##\"}],\"directoryUuid\":\"\",\"dependentsCoordinator\":[],\"historyFilter\":\"\",\"historyFilterVisible\":false,\"loadingHistory\":false,\"historyInitialHeight\":1963,\"forceHistoryInitialHeight\":true,\"historyCurrentPage\":1,\"historyTotalPages\":89,\"schedulerViewModel\":null,\"schedulerViewModelIsLoaded\":false,\"isBatchable\":true,\"isExecutingAll\":false,\"executingAllIndex\":0,\"retryModalConfirm\":null,\"retryModalCancel\":null,\"unloaded\":false,\"updateHistoryFailed\":false,\"viewSchedulerId\":\"\",\"loadingScheduler\":false}";

    /**
     * Snippet form value sent with HIVE_NOTEBOOK. It repeats the statement, cursor column and
     * database, so both parameters describe the same execution. The trailing newline is part of
     * the value.
     */
    private static final String HIVE_SNIPPET = "{\"id\":\"null\",\"type\":\"hive\",\"status\":\"running\",\"statementType\":\"text\",\"statement\":\"##_sql_##\",\"aceCursorPosition\":{\"row\":0,\"column\":##_sqlLength_##},\"statementPath\":\"\",\"associatedDocumentUuid\":null,\"properties\":{\"files\":[],\"functions\":[],\"arguments\":[],\"settings\":[]},\"result\":{\"id\":\"null\",\"type\":\"table\",\"handle\":{\"has_more_statements\":false,\"statement_id\":0,\"statements_count\":1,\"previous_statement_hash\":\"null\"}},\"database\":\"##_database_##\",\"wasBatchExecuted\":false}\n";

    /**
     * 查询oozie-wf的状态
      * @param maxRetryTimes 重试次数
     * @return
     */
    public static String getWfStatus(int maxRetryTimes){

        // The GET goes to the root of HOST, and the reply is read as a JSON object carrying a
        // "status" field.
        String url ="http://"+HOST+"";
        // The count is decremented first, so the argument is the total number of attempts. With 3,
        // this call has 2 left, the nested call 1 and the third 0, so at most three requests are
        // made. An argument of 1 or less makes exactly one attempt.
        maxRetryTimes--;

        // A new login runs on every attempt, retries included, so each recursive call sends a
        // fresh session id.
        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        CloseableHttpClient httpClient= HttpClients.createDefault();
        HttpGet get = new HttpGet(url);
        // A null or empty id means the login failed, so the request goes out without a cookie. A
        // server that then answers "login required" triggers a retry.
        if (sessionId != null && !"".equals(sessionId)) {
            get.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        HttpClientContext context=HttpClientContext.create();
        CloseableHttpResponse response=null;
        String status=null;
        try{

            response=httpClient.execute(get,context);
            HttpEntity entity=response.getEntity();
            // The whole body is read as UTF-8 before any check, so "login required" matches
            // anywhere in the text.
            String returnStr = EntityUtils.toString(entity,"UTF-8");
            // A "login required" reply is retried only while attempts remain. On the last attempt
            // it falls to the else branch and is parsed as JSON; if that parse fails, the catch
            // below runs with no attempts left and status stays null.
            if(returnStr != null && returnStr.contains("login required") && 0 < maxRetryTimes){
                logger.warn("login required,trying to login and recheck. maxRetryTimes="+maxRetryTimes);
                status = HueUtil.getWfStatus(maxRetryTimes);
            } else{
                logger.warn("check failed,rechecking... maxRetryTimes="+maxRetryTimes);
                // A JSON object without a "status" key yields null here.
                status =JSON.parseObject(returnStr).getString("status");
            }

        } catch (Exception e){
            logger.error(e.getMessage());
            // Network errors and unparseable bodies are retried with the same remaining count.
            // Once none remain, the method returns null.
            if(0 < maxRetryTimes){
                status = HueUtil.getWfStatus(maxRetryTimes);
            }
        } finally{

            // This close runs after any nested retry has already returned. A close failure
            // overwrites status with the exception message, so callers can receive error text
            // instead of a status.
            try{
                httpClient.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
                status = e.getMessage();
            }

        }
        return status;
    };

    /**
     * Returns the value of the "sessionid" cookie set by the login response, null when no such
     * cookie is present or the request throws, or the literal "getSessionfailed" when the close throws.
     */
    private static String loginAndGetSessionId(String user, String psw){
        String sessionId = null;
        String url = "http://"+HOST+"/accounts/login/";
        // A fresh client starts with an empty cookie store, so the cookies read below come from
        // this login exchange only.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("username",user));
        formParams.add(new BasicNameValuePair("password",psw));


        try {
            // Credentials go as a UTF-8 application/x-www-form-urlencoded body with username and
            // password fields.
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            try {
                // The id is read from the client's cookie store rather than from a response
                // header, whatever the reply status. A rejected login that sets no sessionid
                // cookie leaves the result null.
                CookieStore cookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = cookieStore.getCookies();
                // The first cookie named exactly "sessionid" wins.
                for (Cookie cookie: cookies) {
                    if (COOKIE_SESSION_ID_KEY.equals(cookie.getName())) {
                        sessionId = cookie.getValue();
                        logger.info("sessionId obtained");
                        break;
                    }
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Callers skip the Cookie header on null, so no session id is sent.
            sessionId = null;
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
                // This text is non-empty, so callers treat it like a real id and send it in their
                // Cookie header.
                sessionId = "getSessionfailed";
            }
        }

        return sessionId;
    }

    /**
     *提交wf
     * @param id
     * @param map 拼接job的参数
     * @return
     */
    public static String submitWf(String id,Map<String,String> map) {


        // id is appended to the path exactly as given.
        String url = "http://"+HOST+"/oozie/editor/workflow/submit/"+id;

        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // Each map entry becomes one form field. The loop runs before the try, so a null map
        // throws NullPointerException to the caller.
        for(String key :map.keySet()){
            formParams.add(new BasicNameValuePair(key,map.get(key)));
        }

        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }

        String wfId=null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();
            logger.info("http status code : "+rCode);
            // Success is signalled by a 302 redirect, and the raw value of its Location header is
            // returned unparsed. Any other status, or a 302 without that header, returns null.
            if(302 == rCode){
                org.apache.http.Header[] allHeaders = response.getAllHeaders();
                // Header names are compared case-sensitively here, so only an exact "Location"
                // matches.
                for(org.apache.http.Header header: allHeaders){
                    if("Location".equals(header.getName())){
                        wfId =  header.getValue();
                        break;
                    }
                }
            } else{
                logger.info("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        return wfId;
    }

    /**
     * kill wf
     * @param url
     * @param jobId
     * @return
     */
    public static String killWf(String url,String jobId) {

        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // The URL is used as the caller passes it, not built from HOST, so callers supply the full
        // endpoint.
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        // Sends action=kill and job_ids=jobId, with jobId as a single form value.
        formParams.add(new BasicNameValuePair("action","kill"));
        formParams.add(new BasicNameValuePair("job_ids",jobId));
        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rcode = response.getStatusLine().getStatusCode();
            // SUCCESS is returned only for a 200 reply whose totalErrors is 0. If totalErrors is
            // missing, unboxing the null Integer throws and the catch leaves the result null.
            // Every other outcome also returns null, so callers cannot tell failure kinds apart.
            if(200 == rcode){
                String returnStr = EntityUtils.toString(response.getEntity(),"UTF-8");
                if(0 == JSON.parseObject(returnStr).getInteger("totalErrors")){
                    result= "SUCCESS";
                }else{
                    logger.error("please make sure the jobId exists.");
                }
            } else{
                logger.error("http status code : "+rcode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        return result;
    }
    /**
     * 导入工作流json
     * @param filePath
     * @return
     */
    public  static  String filePost(String filePath) {

        // Same import endpoint that importPost uses.
        String url = "http://"+HOST+"/desktop/api2/doc/import";
        File file = new File(filePath);
        String status = "";
        try{
            // A missing path or a directory goes through the same catch as network errors. The
            // method then returns e.toString(), the exception class name plus message, instead of
            // throwing, and no login is made.
            if (!file.exists() || !file.isFile()) {
                throw new IOException("文件不存在");
            }
            URL urlObj = new URL(url);
            // The connection opens only when getOutputStream is called. All request properties,
            // including the cookie from the login below, must be set before that call.
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            String sessionId = loginAndGetSessionId(loginUser,loginPsw);
            if (sessionId != null && !"".equals(sessionId)) {
                con.setRequestProperty("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId);
            }

            con.setRequestProperty("charset", "UTF-8");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Content-length", String.valueOf(file.length()));

            // 文件分割标记
            final String BOUNDARY = "----------WebKitFormBoundary498PYtLqrkhWt27A";
            // The multipart body is written by hand. It holds one part named "documents" with the
            // file's own name and type application/json, then the closing delimiter. The boundary
            // must be identical in this header and in the body delimiters, where it is prefixed
            // with "--".
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data;name=\"documents\";filename=\"" + file.getName() + "\"\r\n");
            sb.append("Content-Type:application/json\r\n\r\n");

            byte[] head = sb.toString().getBytes("utf-8");
            OutputStream out = new DataOutputStream(con.getOutputStream());
            out.write(head);

            // Copies the file in 1024-byte chunks. read returns -1 at end of file, and only the
            // bytes actually read are written, so a short last chunk adds no padding.
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                int bytes = 0;
                byte[] bufferOut = new byte[1024];
                while ((bytes = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, bytes);
                }
            } finally {
                // Closing in finally releases the file handle even when writing to the connection
                // fails.
                in.close();
            }
            // The closing delimiter is CRLF, "--", the boundary, then "--", so the file content
            // ends just before it.
            byte[] foot = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");
            out.write(foot);
            // Flushing and closing the stream completes the request body; getResponseCode then
            // waits for and reads the reply status.
            out.flush();
            out.close();

            BufferedReader reader = null;
            try {
                int resultCode = con.getResponseCode();
                // Only 200 counts as success. Any other code returns "<code>  <message>" with two
                // spaces, for example "500  Internal Server Error", and an IOException returns its
                // toString text.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    status="success";
                }else{
                    logger.error(resultCode+"  "+con.getResponseMessage());
                    status=resultCode+"  "+con.getResponseMessage();
                }
            } catch (IOException e) {
                logger.error(e.toString());
                status=e.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }catch (IOException e) {
            logger.error(e.toString());
            status=e.toString();
        }
        return status;
    }

    /**
     * Same multipart upload as filePost, except that the part content is the given JSON string and
     * the part's filename is a fixed literal instead of a file name.
     */
    public  static  String importPost(String workFlowJson) {

        String url = "http://"+HOST+"/desktop/api2/doc/import";
        String status = "";
        try{
            // Null or empty input is reported through the catch as e.toString() rather than
            // thrown, before any login or connection.
            if (workFlowJson == null || workFlowJson.isEmpty()) {
                throw new IOException("workflow_json不正确");
            }
            URL urlObj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            String sessionId = loginAndGetSessionId(loginUser,loginPsw);
            if (sessionId != null && !"".equals(sessionId)) {
                con.setRequestProperty("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId);
            }

            con.setRequestProperty("charset", "UTF-8");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Content-length", String.valueOf(workFlowJson.length()));

            // 文件分割标记
            final String BOUNDARY = "----------WebKitFormBoundary498PYtLqrkhWt27A";
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data;name=\"documents\";filename=\"" + "dddname" + "\"\r\n");
            sb.append("Content-Type:application/json\r\n\r\n");

            byte[] head = sb.toString().getBytes("utf-8");
            OutputStream out = new DataOutputStream(con.getOutputStream());
            out.write(head);
            // 传入工作流JSON
            out.write(workFlowJson.getBytes("utf-8"));
            byte[] foot = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");
            out.write(foot);
            out.flush();
            out.close();

            BufferedReader reader = null;
            try {
                int resultCode = con.getResponseCode();
                // Result values match filePost: "success", "<code>  <message>", or the exception
                // text.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    status="success";
                }else{
                    logger.error(resultCode+"  "+con.getResponseMessage());
                    status=resultCode+"  "+con.getResponseMessage();
                }
            } catch (IOException e) {
                logger.error(e.toString());
                status=e.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }catch (IOException e) {
            logger.error(e.toString());
            status=e.toString();
        }
        return status;
    }

    /**
     * 编辑工作流
     * @param layout
     * @param workflow
     * @return
     */
    public static String editWorkflow(String layout,String workflow) {

        // layout and workflow are sent unchanged as two form fields to the save endpoint.
        String url = "http://"+HOST+"/oozie/editor/workflow/save/";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String sessionId = loginAndGetSessionId(loginUser,loginPsw);

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("layout",layout));
        formParams.add(new BasicNameValuePair("workflow",workflow));
        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();

            // The raw body is returned on 200. Any other status or an exception returns null,
            // which is the only failure signal.
            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        return result;
    }

    /**
     * 获取数据库表列表
     * @param db
     * @return
     */
    public static HueHiveTableListStatus getDBTableList(String db){
        // The database name becomes the final path segment, and the reply is mapped onto
        // HueHiveTableListStatus.
        String url = "http://"+HOST+"/notebook/api/autocomplete/"+db;
        String returnInfo =  HiveDBInfoPost(url);
        // gson returns null for a null body, which HiveDBInfoPost returns on any failure; that
        // case is logged as a failure.
        HueHiveTableListStatus status = gson.fromJson(returnInfo,HueHiveTableListStatus.class);
        // A reply status of -1, or no parseable reply, is only logged. The possibly null object is
        // returned either way, so callers must check both cases.
        if(status == null || -1 == status.getStatus()){
            logger.error("get table failed,  status code : "+status);
        }
        return status;
    }

    /**
     *获取表字段列表
     * @param db
     * @param table
     * @return
     */
    public static HiveTableColumns getDBTableColumns(String db, String table){
        // Same request as getDBTableList with the table name as a further path segment. The reply
        // maps onto HiveTableColumns with the same null and -1 handling.
        String url = "http://"+HOST+"/notebook/api/autocomplete/"+db+"/"+table;
        String returnInfo =  HiveDBInfoPost(url);
        HiveTableColumns status = gson.fromJson(returnInfo,HiveTableColumns.class);
        if(status == null || -1 == status.getStatus()){
            logger.error("get table failed,  status code : "+status);
        }
        return status;
    }


    /**
     * begin and submit sql
     * @param database
     * @param sql
     * @return
     */
    public static String submitHiveDDL(String database, String sql){

        String url = "http://"+HOST+"/notebook/api/execute/hive";
        // This id is used for creating the session and for the execute call. closeHiveSession
        // performs its own separate login.
        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        // If session creation fails, createHiveSession returns null, gson yields null for null
        // input, and an error message is returned before any request is sent.
        HIveSessionStatus  hIveSessionStatus = gson.fromJson(createHiveSession(sessionId),HIveSessionStatus.class);
        if (hIveSessionStatus == null) {
            logger.error("create hive session failed");
            return "create hive session failed";
        }
        // id and session_id from the create_session reply name the session the statement runs in
        // and the one closed in the finally block.
        Integer id=hIveSessionStatus.getSession().getId();
        String hiveSession=hIveSessionStatus.getSession().getSession_id();
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // Formats the current time for ##_dt_## with the letter Z appended literally.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Escaping keeps quotes, backslashes and newlines in the statement or database name from
        // ending the template's string literals early. For example, select "a" is inserted as
        // select \"a\".
        String sqlText = jsonText(sql);
        String databaseText = jsonText(database);
        // Placeholders carrying user text are filled with replace, which is literal, so the
        // backslashes added by jsonText survive; replaceAll would treat backslash and $ in the
        // replacement specially. ##_sqlLength_## uses the unescaped length: for select "a" it is
        // 10, while the inserted text is 12 characters.
        String noteBook = HIVE_NOTEBOOK.replaceAll("##_sqlLength_##",new Integer(sql.length()).toString()).replaceAll("##_dt_##",sdf.format(new Date()))
                .replaceAll("##_time_##",new Long(new Date().getTime()).toString())
                .replaceAll("##_id_##",id.toString()).replaceAll("##_session_id_##",hiveSession).replace("##_sql_##",sqlText).replaceAll("##_uuid_##",getUUID())
                .replace("##_database_##",databaseText);
        // The snippet gets the same escaped SQL, database and length as the notebook, so both form
        // values agree.
        String snippet = HIVE_SNIPPET.replaceAll("##_sqlLength_##",new Integer(sql.length()).toString())
                .replace("##_sql_##",sqlText).replace("##_database_##",databaseText);
        formParams.add(new BasicNameValuePair("notebook",noteBook));
        formParams.add(new BasicNameValuePair("snippet",snippet));

        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;

        try {

            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();
            // On a 200 reply, status 0 returns "success", and -4 returns a fixed message asking
            // the user to retry later. Any other status returns the reply object's toString. A
            // non-200 reply returns "http status code : <code>".
            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                String submitStatus = EntityUtils.toString(entity,"UTF-8");
                // A body that is not valid JSON makes Gson throw, and the catch returns the
                // exception message. An empty body parses to null, so the status check throws
                // NullPointerException, whose message may be null.
                HiveSubmitSqlStatus hiveSubmitSqlStatus = gson.fromJson(submitStatus,HiveSubmitSqlStatus.class);
                if(hiveSubmitSqlStatus.getStatus() != 0){
                    logger.error(hiveSubmitSqlStatus.toString());
                    result = hiveSubmitSqlStatus.toString();
                    if(hiveSubmitSqlStatus.getStatus() == -4){
                        result ="连接超时,请稍后重试";
                    }
                }else{
                    result ="success";
                }

            } else{
                logger.error("http status code : "+rCode);
                result ="http status code : "+rCode;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            result =e.getMessage();
        } finally{
            // The session is closed after every attempt that got past session creation, success or
            // not. Both calls share this try, so a failing client close skips closeHiveSession. A
            // null hiveSession makes closeHiveSession's template substitution throw, and that
            // message replaces result.
            try{
                httpClient.close();
                closeHiveSession(id, hiveSession);

            } catch (Exception e) {
                logger.error(e.getMessage());
                result =e.getMessage();
            }
        }
        return result;
    }

    /**
     * Posts a fixed snippet field to the given autocomplete URL after a fresh login. It returns
     * the body on 200; any other status or exception returns null, which the callers' Gson parse
     * turns into a null object.
     */
    private static String HiveDBInfoPost(String url){

        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("snippet","{\"type\":\"hive\",\"source\":\"data\"}"));

        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();
            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        return result;
    }


    /**
     * Creates a server-side session of type hive with a new notebook UUID and an empty sessions
     * list. It reuses the caller's cookie instead of logging in and returns the raw JSON reply on
     * 200, or null otherwise. submitHiveDDL reads session.id and session.session_id from it.
     */
    private  static  String createHiveSession(String sessionId){


        String url = "http://"+HOST+"/notebook/api/create_session";
        String uuid =getUUID();
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("notebook","{\"id\":null,\"uuid\":\""+uuid
                +"\",\"parentSavedQueryUuid\":null,\"isSaved\":false,\"sessions\":[],\"type\":\"query-hive\",\"name\":\"Browse\"}"));
        formParams.add(new BasicNameValuePair("session","{\"type\":\"hive\"}"));

        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();
            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Closes a session after a fresh login, filling closeSession with the numeric id and the
     * session id, and returns the body on 200 or null. The substitution runs before the try, so a
     * null id or hiveSession throws to the caller instead of returning null.
     */
    private  static  String closeHiveSession(Integer id,String hiveSession){

        String url = "http://"+HOST+"/notebook/api/close_session";
        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        String session = closeSession.replaceAll("##_id_##",id.toString()).replaceAll("##_session_id_##",hiveSession);
        formParams.add(new BasicNameValuePair("session",session));
        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }

        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();

            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        return result;
    }


    /**
     * 删除工作流
     * @param selection
     * @return
     */
    public static String deleteWorkflow(String selection) {

        // selection is sent unchanged as a single form field. The reply body is returned on 200,
        // null otherwise.
        String url = "http://"+HOST+"/oozie/editor/workflow/delete/";
        String sessionId = loginAndGetSessionId(loginUser,loginPsw);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("selection",selection));
        if (sessionId != null && !"".equals(sessionId)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + sessionId));
        }
        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int rCode = response.getStatusLine().getStatusCode();

            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        return result;
    }

    /**
     * random uuid string, used as workflow/notebook uuid
     * @return
     */
    public static String getUUID(){
        // Random version-4 UUID in the 36-character hyphenated form, used for ##_uuid_## values in
        // the templates.
        return UUID.randomUUID().toString();
    }

    /**
     * escape a value for use inside a JSON string literal of the templates
     * @param value
     * @return
     */
    private static String jsonText(String value){
        // Null is passed through as null. submitHiveDDL then hands it to String.replace, which
        // throws for a null replacement.
        if (value == null) {
            return null;
        }
        // fastjson serialises a String as a quoted, escaped JSON literal, and dropping the first
        // and last characters keeps only the escaped body. For example, he said "hi" becomes "he
        // said \"hi\"", and the method returns he said \"hi\".
        String quoted = JSON.toJSONString(value);
        return quoted.substring(1, quoted.length() - 1);
    }


    /**
     * Builds notebook and snippet values from an earlier submit reply: history id and uuid, plus
     * the statement handle's secret, guid, session guid and previous hash. It adds the session
     * number and id and posts them with the given cookie rather than a new login. A null history
     * id or handle throws before any request is sent.
     */
    private  static String closeHiveStatement(Integer id,String hiveSession,String hueSession, String sql,HiveSubmitSqlStatus hiveSubmitSqlStatus){

        String url = "http://"+HOST+"/notebook/api/close_statement";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        String notebook = "{\"id\":##_history_id_##,\"uuid\":\"##_uuid_##\",\"isSaved\":false,\"sessions\":[{\"type\":\"hive\",\"properties\":[{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Files\",\"key\":\"files\",\"help_text\":\"Add one or more files, jars, or archives to the list of resources.\",\"type\":\"hdfs-files\"},{\"multiple\":true,\"defaultValue\":[],\"value\":[],\"nice_name\":\"Functions\",\"key\":\"functions\",\"help_text\":\"Add one or more registered UDFs (requires function name and fully-qualified class name).\",\"type\":\"functions\"},{\"nice_name\":\"Settings\",\"multiple\":true,\"key\":\"settings\",\"help_text\":\"Hive and Hadoop configuration properties.\",\"defaultValue\":[],\"type\":\"settings\",\"options\":[\"hive.map.aggr\",\"hive.exec.compress.output\",\"hive.exec.parallel\",\"hive.execution.engine\",\"mapreduce.job.queuename\"],\"value\":[]}],\"reuse_session\":true,\"id\":##_id_##,\"session_id\":\"##_session_id_##\"}],\"type\":\"query-hive\",\"name\":\"\"}"
                .replaceAll("##_history_id_##",hiveSubmitSqlStatus.getHistory_id().toString()).replaceAll("##_uuid_##",hiveSubmitSqlStatus.getHistory_uuid())
                .replaceAll("##_id_##",id.toString()).replaceAll("##_session_id_##",hiveSession);
        String snippet = "{\"id\":\"null\",\"type\":\"hive\",\"status\":\"running\",\"statementType\":\"text\",\"statement\":\"##_sql_##\",\"aceCursorPosition\":{\"row\":0,\"column\":0},\"statementPath\":\"\",\"associatedDocumentUuid\":null,\"properties\":{\"files\":[],\"functions\":[],\"arguments\":[],\"settings\":[]},\"result\":{\"id\":\"null\",\"type\":\"table\",\"handle\":{\"log_context\":null,\"statements_count\":1,\"end\":{\"column\":19,\"row\":0},\"statement_id\":0,\"has_more_statements\":false,\"start\":{\"column\":0,\"row\":0},\"secret\":\"##_secret_##\",\"has_result_set\":true,\"session_guid\":\"##_session_guid_##\",\"statement\":\"##_sql_##\",\"operation_type\":0,\"modified_row_count\":null,\"guid\":\"##_guid_##\",\"previous_statement_hash\":\"##_previous_statement_hash_##\"}},\"database\":\"##_database_##\",\"wasBatchExecuted\":false}"
                .replace("##_sql_##",jsonText(sql)).replaceAll("##_uuid_##",getUUID()).replaceAll("##_secret_##",hiveSubmitSqlStatus.getHandle().getSecret())
                .replaceAll("##_session_guid_##",hiveSubmitSqlStatus.getHandle().getSession_guid()).replaceAll("##_guid_##",hiveSubmitSqlStatus.getHandle().getGuid())
                .replaceAll("##_previous_statement_hash_##",hiveSubmitSqlStatus.getHandle().getPrevious_statement_hash()).replaceAll("##_database_##","xw_test");
        System.out.println(notebook);
        System.out.println(snippet);
        formParams.add(new BasicNameValuePair("notebook",notebook));
        formParams.add(new BasicNameValuePair("snippet",snippet));
        if (hueSession != null && !"".equals(hueSession)) {
            httpPost.addHeader(new BasicHeader("Cookie", COOKIE_SESSION_ID_KEY + "=" + hueSession));
        }

        String result = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            Integer rCode = response.getStatusLine().getStatusCode();
            logger.info("http status code : "+rCode);
            if(200 == rCode){
                HttpEntity entity= response.getEntity();
                result = EntityUtils.toString(entity,"UTF-8");
            } else{
                logger.error("http status code : "+rCode);
                // A non-200 reply returns just the numeric code as text, for example "500". An
                // exception during the request returns null.
                result =rCode.toString();
            }
        } catch (Exception e) {
            logger.error("http failed : "+e.getMessage());
        } finally{
            try{
                httpClient.close();
            } catch (Exception e) {
                logger.error("http failed : "+e.getMessage());
            }
        }

        return result;
    }

    /**
     * Manual run that logs in and prints the session id. It then submits one ALTER TABLE statement
     * through submitHiveDDL and prints the result and the statement's length, the value used for
     * ##_sqlLength_##.
     */
    public static void main(String[] args) throws  Exception{
        String sessionId = "<session-id>";
        sessionId = loginAndGetSessionId(loginUser,loginPsw);
        System.out.println("NEW_SESSIONID="+sessionId);
        String url = "http://hue-node.example:8888/desktop/api2/doc/import";
        String filePath = "C:/Users/Administrator/Desktop/importtest.json";
        String sql = "alter table  xw_test.`2222`  add columns ( alter_test31 string)" ;
        String s = submitHiveDDL( "xw_test",sql);
        System.out.println(s);
        System.out.println(sql.length());
    };


}
