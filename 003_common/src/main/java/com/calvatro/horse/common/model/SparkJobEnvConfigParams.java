/*
 * Plain holder of connection settings for a Spark job's environment. It holds a user, password and
 * JDBC URL, the same three for the oms_ and cdss_ groups, a maongo_url, and es_ nodes, port, user
 * and password. Every field is a String with a getter and setter named after the field,
 * underscores kept. Nothing is checked or defaulted, so unset fields stay null.
 */
package com.calvatro.horse.common.model;

public class SparkJobEnvConfigParams {
    private String username;
    private String password;
    /**
     * Because the fields use underscores, the accessors are getJdbc_url and setJdbc_url, not camel
     * case. A binder that matches setter names will therefore look for the property jdbc_url, not
     * jdbcUrl.
     */
    private String jdbc_url;
    private String oms_password;
    private String oms_username;
    private String oms_jdbc_url;
    private String maongo_url;
    /**
     * The port is kept as a String like every other field, so any caller that needs a number must
     * parse it and handle text that isn't numeric.
     */
    private String es_port;
    private String es_nodes;
    private String es_user;
    private String es_pass;
    private String cdss_jdbc_url;
    private String cdss_username;
    private String cdss_password;

    public String getCdss_jdbc_url() {
        return cdss_jdbc_url;
    }

    public void setCdss_jdbc_url(String cdss_jdbc_url) {
        this.cdss_jdbc_url = cdss_jdbc_url;
    }

    public String getCdss_username() {
        return cdss_username;
    }

    public void setCdss_username(String cdss_username) {
        this.cdss_username = cdss_username;
    }

    public String getCdss_password() {
        return cdss_password;
    }

    public void setCdss_password(String cdss_password) {
        this.cdss_password = cdss_password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJdbc_url() {
        return jdbc_url;
    }

    /**
     * Only the parameter is named jdbcUrl; the property stays jdbc_url, since binders go by the
     * setter name setJdbc_url.
     */
    public void setJdbc_url(String jdbcUrl) {
        this.jdbc_url = jdbcUrl;
    }

    public String getOms_password() {
        return oms_password;
    }

    public void setOms_password(String oms_password) {
        this.oms_password = oms_password;
    }

    public String getOms_username() {
        return oms_username;
    }

    public void setOms_username(String oms_username) {
        this.oms_username = oms_username;
    }

    public String getOms_jdbc_url() {
        return oms_jdbc_url;
    }

    public void setOms_jdbc_url(String oms_jdbc_url) {
        this.oms_jdbc_url = oms_jdbc_url;
    }

    public String getMaongo_url() {
        return maongo_url;
    }

    public void setMaongo_url(String maongo_url) {
        this.maongo_url = maongo_url;
    }

    public String getEs_port() {
        return es_port;
    }

    public void setEs_port(String es_port) {
        this.es_port = es_port;
    }

    public String getEs_nodes() {
        return es_nodes;
    }

    public void setEs_nodes(String es_nodes) {
        this.es_nodes = es_nodes;
    }

    public String getEs_user() {
        return es_user;
    }

    public void setEs_user(String es_user) {
        this.es_user = es_user;
    }

    public String getEs_pass() {
        return es_pass;
    }

    public void setEs_pass(String es_pass) {
        this.es_pass = es_pass;
    }

    @Override
    public String toString() {
        return "SparkJobEnvConfigParams{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", jdbc_url='" + jdbc_url + '\'' +
                ", oms_password='" + oms_password + '\'' +
                ", oms_username='" + oms_username + '\'' +
                ", oms_jdbc_url='" + oms_jdbc_url + '\'' +
                ", maongo_url='" + maongo_url + '\'' +
                ", es_port='" + es_port + '\'' +
                ", es_nodes='" + es_nodes + '\'' +
                ", es_user='" + es_user + '\'' +
                ", es_pass='" + es_pass + '\'' +
                '}';
    }
}
