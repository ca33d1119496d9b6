package com.calvatro.horse.model.hue;

public enum HueInterfaceEnum {

    /** create workflow **/
    CREATE_WF("create_wf"),
    /**modify workflow  **/
    MODIFY_WF("modify_wf"),
    /** submit hive script **/
    SUBMIT_DDL("submit_ddl"),
    /** check hive status **/
    CHECK_DDL("check_ddl"),
    /** delete workflow **/
    DELETE_WF("delete_wf");

    /**
     * Each constant carries a fixed text value; code matching on getValue depends on these exact
     * strings.
     */
    private String value;

    HueInterfaceEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
