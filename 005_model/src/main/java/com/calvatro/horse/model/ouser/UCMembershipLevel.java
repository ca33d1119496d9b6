/*
 * Holds one membership level record (member type, level name, icon_url, growth value, and default,
 * deleted and available flags, scoped by company_id) as a plain bean of primitives and Strings.
 * The accessors carry the snake_case names. Nothing here orders levels or relates growth values to
 * one another; the class only stores, returns and prints them.
 */
package com.calvatro.horse.model.ouser;

public class UCMembershipLevel {
    private long id;
    private int member_type;
    private String level_name;
    private String icon_url;
    /**
     * growth_value is a primitive long, so an unset level reports 0, and negative values are
     * stored unchanged.
     */
    private long growth_value;
    /**
     * is_default is an unconstrained int: no check here keeps it to 0 or 1, or stops several
     * levels of one company from carrying the same value.
     */
    private int is_default;
    private long company_id;
    private int is_deleted;
    private int is_available;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMember_type() {
        return member_type;
    }

    public void setMember_type(int member_type) {
        this.member_type = member_type;
    }

    public String getLevel_name() {
        return level_name;
    }

    public void setLevel_name(String level_name) {
        this.level_name = level_name;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public long getGrowth_value() {
        return growth_value;
    }

    public void setGrowth_value(long growth_value) {
        this.growth_value = growth_value;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(long company_id) {
        this.company_id = company_id;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public int getIs_available() {
        return is_available;
    }

    public void setIs_available(int is_available) {
        this.is_available = is_available;
    }

    @Override
    public String toString() {
        // Prints all nine fields in declaration order, with level_name and icon_url in single
        // quotes; an unset numeric field shows as 0 and an unset string as 'null'.
        return "UCMemberShipLevel{" +
                "id=" + id +
                ", member_type=" + member_type +
                ", level_name='" + level_name + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", growth_value=" + growth_value +
                ", is_default=" + is_default +
                ", company_id=" + company_id +
                ", is_deleted=" + is_deleted +
                ", is_available=" + is_available +
                '}';
    }
}
