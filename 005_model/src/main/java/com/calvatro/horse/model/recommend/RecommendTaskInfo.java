/*
 * A read-only task record with getters but no setters. Its fields are set only by one of the two
 * constructors or by code that writes private fields directly.
 */
package com.calvatro.horse.model.recommend;

import java.io.Serializable;

/**
 * A recommend task of a company: the scene, channels and terminals (comma-separated) it serves
 * and its A/B test settings.
 */
public class RecommendTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taskCode;
    private String sceneCode;
    private String channelCode;
    private String terminalSource;
    private String configCode;
    private Integer controlSet;
    private Integer experimentalSet;

    /**
     * Leaves every field null.
     */
    public RecommendTaskInfo() {
    }

    /**
     * Sets only the task, config and A/B set fields. sceneCode, channelCode and terminalSource
     * stay null, so code that splits those comma-separated strings must check for null first.
     */
    public RecommendTaskInfo(String taskCode, String configCode, Integer controlSet, Integer experimentalSet) {
        this.taskCode = taskCode;
        this.configCode = configCode;
        this.controlSet = controlSet;
        this.experimentalSet = experimentalSet;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getTerminalSource() {
        return terminalSource;
    }

    public String getConfigCode() {
        return configCode;
    }

    public Integer getControlSet() {
        return controlSet;
    }

    public Integer getExperimentalSet() {
        return experimentalSet;
    }
}
