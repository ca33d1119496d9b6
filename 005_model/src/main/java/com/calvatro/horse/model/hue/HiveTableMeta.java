package com.calvatro.horse.model.hue;

/**
 * A table or a column as Hue's autocomplete lists them (tables_meta, extended_columns): its name, its type (Table or
 * View; a column's data type) and its comment.
 */
public class HiveTableMeta {
    private String name;
    private String type;
    private String comment;

    public HiveTableMeta() {
    }

    public HiveTableMeta(String name, String type, String comment) {
        this.name = name;
        this.type = type;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "HiveTableMeta{name='" + name + "', type='" + type + "', comment='" + comment + "'}";
    }
}
