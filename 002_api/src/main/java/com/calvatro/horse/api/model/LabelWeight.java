/*
 * Pairs a label string with a Double weight, and UserProfilePO holds lists of it. The two
 * constructors and the setters let it be built empty and filled, or built whole.
 */
package com.calvatro.horse.api.model;

import java.io.Serializable;

/**
 * One preference label with its weight, e.g. category "手机" with 0.6.
 */
public class LabelWeight implements Serializable {
    private String label;
    private Double weight;

    public LabelWeight() {
    }

    public LabelWeight(String label, Double weight) {
        this.label = label;
        this.weight = weight;
    }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public Double getWeight() { return weight; }

    public void setWeight(Double weight) { this.weight = weight; }
}
