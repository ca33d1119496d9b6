/*
 * Holds a list of column pairs, each linking a hive field name to a mysql field name. The list is
 * stored by reference and may be null or hold duplicate pairs; nothing here checks either.
 */
package com.calvatro.horse.model.hue;

import java.util.List;

/**
 * 字段映射
 *
 */
public class FieldMapper {

    private List<FieldMapping> columnList;

    public List<FieldMapping> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<FieldMapping> columnList) {
        this.columnList = columnList;
    }
    /**
     * Non-static inner class, so each instance keeps a hidden reference to an enclosing
     * FieldMapper and can only be created from one, e.g. mapper.new FieldMapping().
     */
    public class FieldMapping {

        /** hive字段 **/
        private String hiveField;
        /** mysql对应字段 **/
        private String mysqlField;

        public String getHiveField() {
            return hiveField;
        }

        public void setHiveField(String hiveField) {
            this.hiveField = hiveField;
        }

        public String getMysqlField() {
            return mysqlField;
        }

        public void setMysqlField(String mysqlField) {
            this.mysqlField = mysqlField;
        }

        @Override
        public String toString() {
            // Gives e.g. FieldMapping{hiveField='a', mysqlField='b'}.
            return "FieldMapping{" +
                    "hiveField='" + hiveField + '\'' +
                    ", mysqlField='" + mysqlField + '\'' +
                    '}';
        }

    }

}
