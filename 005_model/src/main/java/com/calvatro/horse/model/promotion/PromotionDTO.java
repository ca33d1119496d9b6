package com.calvatro.horse.model.promotion;

import java.io.Serializable;

/**
 * Result row of PromotionMapper.queryPromotionIdsByCompanyId; nothing calls that method, so it has no fields yet.
 */
public class PromotionDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
