package com.calvatro.horse.model.merchant;

import java.io.Serializable;

/**
 * Result row of MerchantMapper.getMerchantById/queryAllMerchant; nothing calls those methods, so it has no fields yet.
 */
public class Merchant implements Serializable {
    private static final long serialVersionUID = 1L;
}
