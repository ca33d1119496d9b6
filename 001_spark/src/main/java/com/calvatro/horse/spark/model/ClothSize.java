package com.calvatro.horse.spark.model;

import java.io.Serializable;

/**
 * One entry of the cloth-size setting (fastjson bean): for a sex, the sizes of one level, either a
 * numeric range "low,high" (type "0") or a list of letter sizes (type "1").
 */
public class ClothSize implements Serializable {
    private String sex;
    private String size;
    private String size_level;
    private String type;

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize_level() {
        return size_level;
    }

    public void setSize_level(String size_level) {
        this.size_level = size_level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
