package com.calvatro.horse.model.hue;

import java.io.Serializable;

/**
 * Result row of DataSourceMappingLog.queryHueWorkflow; nothing calls that method, so it has no fields yet.
 */
public class HueWorkflowDoc implements Serializable {
    private static final long serialVersionUID = 1L;
}
