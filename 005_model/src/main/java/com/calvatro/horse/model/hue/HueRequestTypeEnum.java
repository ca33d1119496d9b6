/*
 * Each constant carries a fixed string that getValue returns, e.g. HIVE.getValue() gives
 * "ddl-hive".
 */
package com.calvatro.horse.model.hue;

/**
 * HUE 请求 type 类型
 *
 */
public enum HueRequestTypeEnum {
    WF2("oozie-workflow2"),
    HIVE("ddl-hive") ;
    private String value;

    HueRequestTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
