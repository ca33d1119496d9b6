package com.calvatro.horse.model.merchant;

import java.io.Serializable;

/**
 * Result row of MerchantMapper.queryAllStore; nothing calls that method, so it has no fields yet.
 */
public class Store implements Serializable {
    private static final long serialVersionUID = 1L;
}
