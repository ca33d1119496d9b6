/*
 * Pairs a field name, accessed through getFiled and setFiled as spelled, with a regular expression
 * string; nothing here compiles or checks the pattern.
 */
package com.calvatro.horse.model.dataQuality;

public class RegularRule {

    /**
     * 字段名
     */
    private String filed;

    /**
     * 正则表达式
     */
    private String regular;

    public String getFiled() {
        return filed;
    }

    public void setFiled(String filed) {
        this.filed = filed;
    }

    public String getRegular() {
        return regular;
    }

    public void setRegular(String regular) {
        this.regular = regular;
    }
}
