package com.calvatro.horse.model.crm;

import java.io.Serializable;

/**
 * One node of a condition tree as the front end sends it (JSON). A branch has children joined by
 * action (must, should, must_not); a leaf names the field in key, the condition in select (or
 * type), and its operand in value or values.
 */
public class ConditionValueDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private String select;
    private String type;
    private String key;
    private String value;
    private String[] values;
    private ConditionValueDTO[] children;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public ConditionValueDTO[] getChildren() {
        return children;
    }

    public void setChildren(ConditionValueDTO[] children) {
        this.children = children;
    }
}
