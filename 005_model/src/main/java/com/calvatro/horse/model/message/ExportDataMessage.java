package com.calvatro.horse.model.message;

import java.io.Serializable;
import java.util.List;

/**
 * An export request on the bigdata_export topic (sent by the Spark jobs' ExportDataSender, passed on by the web
 * service's ExportDataKafkaConsumer): delete a table's rows of a date range, or insert or update the rows in data,
 * whose columns are fieldList (updateList: the columns an update overwrites).
 */
public class ExportDataMessage implements Serializable {
    public static final String DELETE_TYPE = "delete";
    public static final String INSERT_OR_UPDATE_TYPE = "insertOrUpdate";

    private String env;
    private String tableName;
    private String type;
    private String startDt;
    private String endDt;
    private List<String> fieldList;
    private List<String> updateList;
    private String className;
    private Object data;

    public ExportDataMessage(String env, String tableName, String type, String startDt, String endDt) {
        this.env = env;
        this.tableName = tableName;
        this.type = type;
        this.startDt = startDt;
        this.endDt = endDt;
    }

    public ExportDataMessage(String env, String tableName, List<String> fieldList, List<String> updateList, String type,
                             String className, Object data) {
        this.env = env;
        this.tableName = tableName;
        this.fieldList = fieldList;
        this.updateList = updateList;
        this.type = type;
        this.className = className;
        this.data = data;
    }

    public String getEnv() {
        return env;
    }

    public String getTableName() {
        return tableName;
    }

    public String getType() {
        return type;
    }

    public String getStartDt() {
        return startDt;
    }

    public String getEndDt() {
        return endDt;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public List<String> getUpdateList() {
        return updateList;
    }

    public String getClassName() {
        return className;
    }

    public Object getData() {
        return data;
    }
}
