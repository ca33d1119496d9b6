package com.calvatro.horse.model.hue;

import java.io.Serializable;

/**
 * A workflow document of Hue (hue.desktop_document2, type oozie-workflow2), as DataSourceMappingLog.queryHueWorkflow
 * reads it: its id, uuid, name (the workflow code), data (Hue's JSON of layout and workflow) and owner.
 */
public class HueWorkflowDoc implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String uuid;
    private String name;
    private String data;
    private Integer ownerId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }
}
