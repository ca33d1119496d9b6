package com.calvatro.horse.model.sourceListener;

import java.io.Serializable;

/**
 * Result row of SourceListenerMapper.getListenerById; nothing calls that method, so it has no fields yet.
 */
public class Listener implements Serializable {
    private static final long serialVersionUID = 1L;
}
