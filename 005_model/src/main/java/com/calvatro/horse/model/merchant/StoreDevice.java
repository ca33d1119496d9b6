package com.calvatro.horse.model.merchant;

import java.io.Serializable;

/**
 * Result row of the StoreDeviceMapper queries; nothing calls those methods, so it has no fields yet.
 */
public class StoreDevice implements Serializable {
    private static final long serialVersionUID = 1L;
}
