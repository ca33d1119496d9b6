package com.calvatro.horse.model.order;

import java.io.Serializable;

/**
 * Result row of the promotion-item queries of OrderMapper and PromotionMapper; nothing calls those methods, so it has no fields yet.
 */
public class OrderPromotionItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
