/*
 * Creates, edits and deletes Hue workflow documents that describe data-source imports, and lists
 * Hive databases, tables and columns through HueUtil. Each change first checks the input and looks
 * the workflow up by code in dataSourceMappingLog. Edit and delete also check, through
 * clusterInnerMapper, that the document's owner is the configured Hue user. After the Hue call,
 * the field-mapping row is written only when Hue's answer shows success, and every call that
 * reaches Hue is logged with the request, the prior document data and Hue's answer. The import
 * settings travel as workflow parameters built by parameters().
 */
package com.calvatro.horse.web.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.data.dao.clusterinner.ClusterInnerMapper;
import com.calvatro.horse.data.dao.clusterinner.DataSourceFieldMap;
import com.calvatro.horse.data.dao.clusterinner.DataSourceMappingLog;
import com.calvatro.horse.model.hue.HiveTableColumns;
import com.calvatro.horse.model.hue.HiveTableMeta;
import com.calvatro.horse.model.hue.HueDirPO;
import com.calvatro.horse.model.hue.HueHiveTableListStatus;
import com.calvatro.horse.model.hue.HueInputDTO;
import com.calvatro.horse.model.hue.HueInterfaceEnum;
import com.calvatro.horse.model.hue.HueRequestTypeEnum;
import com.calvatro.horse.model.hue.HueWorkflowDoc;
import com.calvatro.horse.web.util.HueUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The import workflows of the data sources, kept in Hue (an oozie-workflow2 document named by the workflow code, in
 * the Hue user's folder of the env), with their field mapping (bi.data_source_field_map) and the request of each change
 * (bi.data_source_mapping_log, which manuallySubmitImportJob.do reads back); and the Hive databases, tables and
 * columns as Hue lists them.
 * Answers as HueController reads them: "1" wrong input, "-2" the workflow exists (create, or the new code on edit) or
 * is missing (delete), "-1" the workflow belongs to another Hue user; else Hue's answer.
 */
@Service
public class HueService {
    /**
     * Read once from local config, with mapred as the default. New documents go under this user's
     * folder, and isOwn compares owners against this user's id.
     */
    private static final String HUE_USER = LocalConfigUtil.get("hue.username", "mapred");
    private static final Gson gson = new Gson();

    @Autowired
    HueDirectoryService hueDirectoryService;
    @Autowired
    ClusterInnerMapper clusterInnerMapper;
    @Autowired
    DataSourceFieldMap dataSourceFieldMap;
    @Autowired
    DataSourceMappingLog dataSourceMappingLog;

    public String createWorkflow(HueInputDTO input) {
        // The database is not required here; parameters() writes whatever it is, null included.
        if (StringUtils.isAnyBlank(input.getWorkflowCode(), input.getEnv(), input.getHiveTable(), input.getSql())) {
            return "1";
        }
        // An existing code is answered before anything is made in Hue.
        if (dataSourceMappingLog.queryHueWorkflow(input.getWorkflowCode()) != null) {
            return "-2";
        }
        // The id of this folder becomes the document's parent_directory.
        HueDirPO dir = hueDirectoryService.createDir(HUE_USER, input.getEnv());
        String uuid = HueUtil.getUUID();
        // A new workflow holds only a start node pointing to an end node. The id is null because
        // Hue has not assigned one yet, and the same uuid goes into both the workflow and the
        // document fields. new JSONObject(true) keeps keys in insertion order.
        JSONObject workflow = new JSONObject(true).fluentPut("id", null).fluentPut("uuid", uuid)
                .fluentPut("name", input.getWorkflowCode()).fluentPut("properties", new JSONObject(true)
                        .fluentPut("description", input.getHiveTable()).fluentPut("parameters", parameters(input)))
                .fluentPut("nodes", JSON.parseArray("[{\"id\":\"start\",\"name\":\"Start\",\"type\":\"start-widget\","
                        + "\"children\":[{\"to\":\"end\"}]},{\"id\":\"end\",\"name\":\"End\",\"type\":\"end-widget\",\"children\":[]}]"));
        JSONObject data = new JSONObject(true).fluentPut("layout", new JSONArray()).fluentPut("workflow", workflow);
        // data is nested as a JSON string, not as an object, inside fields.
        JSONObject fields = new JSONObject(true).fluentPut("name", input.getWorkflowCode()).fluentPut("uuid", uuid)
                .fluentPut("type", HueRequestTypeEnum.WF2.getValue()).fluentPut("data", data.toJSONString())
                .fluentPut("parent_directory", Collections.singletonList(dir.getId()));
        // Posts a one-element array of desktop.document2 records. Only the exact answer "success"
        // counts as created and writes the field mapping.
        String status = HueUtil.importPost(new JSONArray().fluentAdd(new JSONObject(true)
                .fluentPut("model", "desktop.document2").fluentPut("fields", fields)).toJSONString());
        if ("success".equals(status)) {
            dataSourceFieldMap.insertDataSourceFieldMap(input.getWorkflowCode(), input.getHiveTable(), input.getFieldMapper(), input.getEnv());
        }
        // Logged whatever the status, with no prior data because the workflow is new.
        log(input.getWorkflowCode(), null, input, HueInterfaceEnum.CREATE_WF, status);
        return status;
    }

    public String editWorkflow(HueInputDTO input) {
        if (StringUtils.isAnyBlank(input.getWorkflowCode(), input.getEnv())) {
            return "1";
        }
        // An unknown code on edit is answered "1", whereas delete answers "-2".
        HueWorkflowDoc doc = dataSourceMappingLog.queryHueWorkflow(input.getWorkflowCode());
        if (doc == null) {
            return "1";
        }
        if (!isOwn(doc)) {
            return "-1";
        }
        // A blank new code keeps the old one. For example, renaming A to B answers "-2" if B
        // already exists, while an edit that keeps A skips that check.
        String code = StringUtils.defaultIfBlank(input.getNewWorkflowCode(), input.getWorkflowCode());
        if (!code.equals(input.getWorkflowCode()) && dataSourceMappingLog.queryHueWorkflow(code) != null) {
            return "-2";
        }
        // The stored document data is reused, so the layout and nodes stay as they were; only the
        // id, uuid, name and properties change.
        JSONObject data = JSON.parseObject(doc.getData());
        JSONObject workflow = data.getJSONObject("workflow").fluentPut("id", doc.getId()).fluentPut("uuid", doc.getUuid()).fluentPut("name", code);
        JSONObject properties = workflow.getJSONObject("properties");
        JSONArray parameters = parameters(input);
        JSONArray previous = properties.getJSONArray("parameters");
        // A parameter left blank in the request takes the value of the stored parameter with the
        // same name. For example, an edit that only sends a new sql keeps the stored database and
        // hiveTable. The inner scan stops once the parameter holds a non-blank value. With no
        // stored parameters, nothing is merged.
        for (int i = 0; previous != null && i < parameters.size(); i++) {
            JSONObject parameter = parameters.getJSONObject(i);
            for (int j = 0; StringUtils.isBlank(parameter.getString("value")) && j < previous.size(); j++) {
                if (parameter.getString("name").equals(previous.getJSONObject(j).getString("name"))) {
                    parameter.put("value", previous.getJSONObject(j).get("value"));
                }
            }
        }
        properties.put("parameters", parameters);
        // The description is replaced only when a table is given.
        if (StringUtils.isNotBlank(input.getHiveTable())) {
            properties.put("description", input.getHiveTable());
        }
        // Hue answers with JSON whose status 0 means saved. A null answer or any other status
        // leaves the field mapping unchanged.
        String status = HueUtil.editWorkflow(data.getJSONArray("layout").toJSONString(), workflow.toJSONString());
        if (status != null && Integer.valueOf(0).equals(JSON.parseObject(status).getInteger("status"))) {
            // Moves the mapping row from the old code to the new one.
            dataSourceFieldMap.updateDataSourceFieldMap(code, input.getWorkflowCode(), input.getFieldMapper(), input.getEnv());
        }
        // Logged under the new code, with the document data as it was before the edit.
        log(code, doc.getData(), input, HueInterfaceEnum.MODIFY_WF, status);
        return status;
    }

    public String deleteWorkflow(HueInputDTO input) {
        if (StringUtils.isAnyBlank(input.getWorkflowCode(), input.getEnv())) {
            return "1";
        }
        HueWorkflowDoc doc = dataSourceMappingLog.queryHueWorkflow(input.getWorkflowCode());
        if (doc == null) {
            return "-2";
        }
        if (!isOwn(doc)) {
            return "-1";
        }
        String status = HueUtil.deleteWorkflow(new JSONArray().fluentAdd(new JSONObject(true).fluentPut("id", doc.getId())
                .fluentPut("uuid", doc.getUuid())).toJSONString());
        // Hue answers a deletion with an empty JSON object; only that exact text removes the field
        // mapping.
        if ("{}".equals(status)) {
            dataSourceFieldMap.deleteDataSourceFieldMap(input.getWorkflowCode(), input.getEnv());
        }
        log(input.getWorkflowCode(), doc.getData(), input, HueInterfaceEnum.DELETE_WF, status);
        return status;
    }

    public List<String> getDBList() {
        // An empty database name makes HueUtil list the databases rather than tables.
        HueHiveTableListStatus status = HueUtil.getDBTableList("");
        // A non-zero status is thrown with the whole status as its message.
        if (status.getStatus() != 0) {
            throw new IllegalStateException(status.toString());
        }
        return status.getDatabases();
    }

    public List<String> getDBTableList(HueInputDTO input) {
        if (StringUtils.isBlank(input.getDatabase())) {
            throw new IllegalArgumentException("database is required");
        }
        HueHiveTableListStatus status = HueUtil.getDBTableList(input.getDatabase());
        if (status.getStatus() != 0) {
            throw new IllegalStateException(status.toString());
        }
        List<String> tables = new ArrayList<>();
        // Only the names are kept from the table metadata.
        for (HiveTableMeta table : status.getTables_meta()) {
            tables.add(table.getName());
        }
        return tables;
    }

    /** The table's columns, or one entry named "1" that tells what failed. */
    public List<HiveTableMeta> getDBTableColumns(HueInputDTO input) {
        if (StringUtils.isAnyBlank(input.getDatabase(), input.getHiveTable())) {
            // Failures come back as data here, unlike the two listings above, which throw.
            return Collections.singletonList(new HiveTableMeta("1", null, "database and hiveTable are required"));
        }
        HiveTableColumns columns = HueUtil.getDBTableColumns(input.getDatabase(), input.getHiveTable());
        if (columns.getStatus() != 0) {
            return Collections.singletonList(new HiveTableMeta("1", null, columns.getError()));
        }
        return columns.getExtended_columns();
    }

    /** The import settings the workflow carries as its parameters. */
    private static JSONArray parameters(HueInputDTO input) {
        JSONArray parameters = new JSONArray();
        // Five name/value pairs in a fixed order, with isInc turned into text. editWorkflow
        // matches these names against the stored parameters.
        String[][] values = {{"env", input.getEnv()}, {"database", input.getDatabase()}, {"hiveTable", input.getHiveTable()},
                {"isInc", String.valueOf(input.getIsInc())}, {"sql", input.getSql()}};
        for (String[] value : values) {
            parameters.add(new JSONObject(true).fluentPut("name", value[0]).fluentPut("value", value[1]));
        }
        return parameters;
    }

    private boolean isOwn(HueWorkflowDoc doc) {
        // The user's id is looked up on each call. An unknown user makes every document foreign,
        // so edit and delete answer "-1".
        HueDirPO user = clusterInnerMapper.queryUserId(HUE_USER);
        return user != null && user.getId().equals(doc.getOwnerId());
    }

    private void log(String workflowCode, String before, HueInputDTO input, HueInterfaceEnum request, String status) {
        // Stores the request as Gson JSON together with the WF2 type, the action's value, the
        // prior data and Hue's answer.
        dataSourceMappingLog.insertDataSourceMappingLog(workflowCode, HueRequestTypeEnum.WF2.getValue(), before, gson.toJson(input),
                request.getValue(), status, input.getEnv());
    }
}
