package com.calvatro.horse.model.promotion;

import java.io.Serializable;

/**
 * Row of BIOdsPromotionMapper save/update/findById; nothing calls those methods, so it has no fields yet.
 */
public class BIOdsPromotion implements Serializable {
    private static final long serialVersionUID = 1L;
}
