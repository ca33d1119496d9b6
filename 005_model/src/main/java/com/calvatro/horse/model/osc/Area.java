package com.calvatro.horse.model.osc;

import java.io.Serializable;

/**
 * Result row of the AreaMapper queries; nothing calls those methods, so it has no fields yet.
 */
public class Area implements Serializable {
    private static final long serialVersionUID = 1L;
}
