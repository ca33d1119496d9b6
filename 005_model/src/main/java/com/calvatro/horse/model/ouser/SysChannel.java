/*
 * Mirrors a channel record field for field and keeps the snake_case names in the accessors, so
 * property-based mapping sees names such as channel_code and create_user_id unchanged. The class
 * only stores and returns values, with no checks or conversions. Its toString prints every field
 * on one line, with string values in single quotes.
 */
package com.calvatro.horse.model.ouser;

public class SysChannel {
    /**
     * Ids, counters and flags use primitive long and int, so an unset instance reports 0 rather
     * than null and cannot distinguish an absent value from a real zero.
     */
    private long id;
    private String channel_code;
    private String channel_name;
    private String channel_type;
    /**
     * Channel status, type and on/off-line values are free-form Strings; no allowed set of values
     * is checked here.
     */
    private String channel_status;
    private String on_or_off_line;
    /**
     * is_available and is_deleted are plain ints with no constraint, so any int, not just 0 or 1,
     * is stored exactly as given.
     */
    private int is_available;
    private int is_deleted;
    /**
     * version_no is only stored; nothing in this class increments or compares it, so any
     * concurrency check based on it has to be done by the caller.
     */
    private int version_no;
    private long create_user_id;
    private String create_user_name;
    private String create_user_ip;
    private String create_user_mac;
    /**
     * Creation and update times are Strings, each paired with a *_db counterpart. The class
     * neither parses them nor keeps the two in step, so setting one leaves its partner unchanged.
     */
    private String create_time;
    private String create_time_db;
    private long update_user_id;
    private String update_user_name;
    private String update_user_ip;
    private String update_user_mac;
    private String update_time;
    private String update_time_db;
    /**
     * server_ip, like the user ip and mac fields, is an unparsed String with no format check.
     */
    private String server_ip;
    private long company_id;
    private String client_versionno;

    public long getId() {
        return id;
    }

    /**
     * Any long is accepted, including 0 or a negative value; no uniqueness or range rule is
     * applied here.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getChannel_code() {
        return channel_code;
    }

    public void setChannel_code(String channel_code) {
        this.channel_code = channel_code;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(String channel_type) {
        this.channel_type = channel_type;
    }

    public String getChannel_status() {
        return channel_status;
    }

    public void setChannel_status(String channel_status) {
        this.channel_status = channel_status;
    }

    public String getOn_or_off_line() {
        return on_or_off_line;
    }

    public void setOn_or_off_line(String on_or_off_line) {
        this.on_or_off_line = on_or_off_line;
    }

    public int getIs_available() {
        return is_available;
    }

    public void setIs_available(int is_available) {
        this.is_available = is_available;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public int getVersion_no() {
        return version_no;
    }

    public void setVersion_no(int version_no) {
        this.version_no = version_no;
    }

    public long getCreate_user_id() {
        return create_user_id;
    }

    public void setCreate_user_id(long create_user_id) {
        this.create_user_id = create_user_id;
    }

    public String getCreate_user_name() {
        return create_user_name;
    }

    public void setCreate_user_name(String create_user_name) {
        this.create_user_name = create_user_name;
    }

    public String getCreate_user_ip() {
        return create_user_ip;
    }

    public void setCreate_user_ip(String create_user_ip) {
        this.create_user_ip = create_user_ip;
    }

    public String getCreate_user_mac() {
        return create_user_mac;
    }

    public void setCreate_user_mac(String create_user_mac) {
        this.create_user_mac = create_user_mac;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getCreate_time_db() {
        return create_time_db;
    }

    public void setCreate_time_db(String create_time_db) {
        this.create_time_db = create_time_db;
    }

    public long getUpdate_user_id() {
        return update_user_id;
    }

    public void setUpdate_user_id(long update_user_id) {
        this.update_user_id = update_user_id;
    }

    public String getUpdate_user_name() {
        return update_user_name;
    }

    public void setUpdate_user_name(String update_user_name) {
        this.update_user_name = update_user_name;
    }

    public String getUpdate_user_ip() {
        return update_user_ip;
    }

    public void setUpdate_user_ip(String update_user_ip) {
        this.update_user_ip = update_user_ip;
    }

    public String getUpdate_user_mac() {
        return update_user_mac;
    }

    public void setUpdate_user_mac(String update_user_mac) {
        this.update_user_mac = update_user_mac;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getUpdate_time_db() {
        return update_time_db;
    }

    public void setUpdate_time_db(String update_time_db) {
        this.update_time_db = update_time_db;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    /**
     * company_id returns 0 for an instance whose company was never set, which a caller filtering
     * by company cannot tell apart from a company id of 0.
     */
    public long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(long company_id) {
        this.company_id = company_id;
    }

    public String getClient_versionno() {
        return client_versionno;
    }

    public void setClient_versionno(String client_versionno) {
        this.client_versionno = client_versionno;
    }

    @Override
    public String toString() {
        // Renders all 24 fields in declaration order: primitives print as numbers, so an unset id
        // shows as id=0, and a null String shows as 'null' inside its quotes.
        return "SysChannel{" +
                "id=" + id +
                ", channel_code='" + channel_code + '\'' +
                ", channel_name='" + channel_name + '\'' +
                ", channel_type='" + channel_type + '\'' +
                ", channel_status='" + channel_status + '\'' +
                ", on_or_off_line='" + on_or_off_line + '\'' +
                ", is_available=" + is_available +
                ", is_deleted=" + is_deleted +
                ", version_no=" + version_no +
                ", create_user_id=" + create_user_id +
                ", create_user_name='" + create_user_name + '\'' +
                ", create_user_ip='" + create_user_ip + '\'' +
                ", create_user_mac='" + create_user_mac + '\'' +
                ", create_time='" + create_time + '\'' +
                ", create_time_db='" + create_time_db + '\'' +
                ", update_user_id=" + update_user_id +
                ", update_user_name='" + update_user_name + '\'' +
                ", update_user_ip='" + update_user_ip + '\'' +
                ", update_user_mac='" + update_user_mac + '\'' +
                ", update_time='" + update_time + '\'' +
                ", update_time_db='" + update_time_db + '\'' +
                ", server_ip='" + server_ip + '\'' +
                ", company_id=" + company_id +
                ", client_versionno='" + client_versionno + '\'' +
                '}';
    }
}
