package com.calvatro.horse.model.messageBus;

import java.io.Serializable;

/**
 * Result row of DatabusSourceMapper.listSource; nothing calls that method, so it has no fields yet.
 */
public class DataBusSourcePO implements Serializable {
    private static final long serialVersionUID = 1L;
}
