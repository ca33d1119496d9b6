/*
 * Resolves a query field name to its index field name, falling back to the name itself; the map
 * holds no entries, so every name resolves to itself.
 */
package com.calvatro.horse.spark.label;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询字段与mapping中字段映射关系
 */
public class SearchRequestFieldMapping implements Serializable {

    private static final long serialVersionUID = 6751195675384811288L;

    //查询字段与es类型名的映射存储表
    private static Map<String, String> fieldsMap = new HashMap<String, String>() {};

    /**
     * 获取一个字段的es映射值
     * 没有映射时返回原字段
     */
    public static String getMappingField(String keyField) {
        // A null key yields null from HashMap, so null comes back.
        String mappingField = fieldsMap.get(keyField);
        if (null != mappingField) {
            return mappingField;
        }
        return keyField;
    }
}
