package com.calvatro.horse.model.clusterinner;

import java.io.Serializable;

/**
 * A data source of an env (row of bi.data_source): type is mysql, mongo or elasticsearch, config
 * a JSON object with url, username and password.
 */
public class Source implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String type;
    private String config;
    private String description;
    private String code;
    private String env;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    @Override
    public String toString() {
        // config is left out: it holds the source's password
        return "Source{id=" + id + ", name='" + name + "', type='" + type + "', code='" + code + "', env='" + env + "'}";
    }
}
