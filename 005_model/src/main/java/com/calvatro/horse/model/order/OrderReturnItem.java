package com.calvatro.horse.model.order;

import java.io.Serializable;

/**
 * Result row of OrderMapper.getOrderReturnItemByOrderReturn; nothing calls that method, so it has no fields yet.
 */
public class OrderReturnItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
