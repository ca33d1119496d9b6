/*
 * Serializable carrier of a promotion id and two status strings. It has a no-argument constructor
 * with getters and setters for code that fills beans property by property, and a three-argument
 * constructor that sets all fields at once.
 */
package com.calvatro.horse.api.model;

import java.io.Serializable;

public class DownBalancePriceDTO implements Serializable {

    private static final long serialVersionUID = 5763845110383667118L;

    private Long promotionId;

    private String downPriceStatus;

    private String balancePriceStatus;

    /**
     * Leaves every field null until the setters are called.
     */
    public DownBalancePriceDTO(){}

    public DownBalancePriceDTO(Long promotionId, String downPriceStatus, String balancePriceStatus) {
        this.promotionId = promotionId;
        this.downPriceStatus = downPriceStatus;
        this.balancePriceStatus = balancePriceStatus;
    }

    public Long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(Long promotionId) {
        this.promotionId = promotionId;
    }

    public String getDownPriceStatus() {
        return downPriceStatus;
    }

    public void setDownPriceStatus(String downPriceStatus) {
        this.downPriceStatus = downPriceStatus;
    }

    public String getBalancePriceStatus() {
        return balancePriceStatus;
    }

    public void setBalancePriceStatus(String balancePriceStatus) {
        this.balancePriceStatus = balancePriceStatus;
    }
}
