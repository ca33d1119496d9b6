/*
 * Maps request field names to index field names, such as city to city_name. Names not in the map
 * come back unchanged, so getMappingField never returns null for a non-null name.
 */
package com.calvatro.horse.spark.crm.usersearch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserSearchRequestFieldMapping implements Serializable {
    private static final long serialVersionUID = 6751195675384811288L;

    /**
     * The double-brace initializer fills an anonymous HashMap subclass once, at class load;
     * afterwards the map is only read, through getMappingField.
     */
    private static Map<String, String> fieldsMap = new HashMap<String, String>() {
        {
            put("pay_type", "all_pay_type");
            put("terminal_source", "all_terminal_source");
            put("promotion_id_search", "promotion_id");
            put("age_level", "age_level_str");
            put("city", "city_name");
        }
    };

    public static String getMappingField(String keyField) {
        String mappingField = fieldsMap.get(keyField);
        if (null != mappingField) {
            return mappingField;
        } else {
            return keyField;
        }
    }
}
