/*
 * Request body naming one source by its env and code; a field missing from the body stays null.
 */
package com.calvatro.horse.model.clusterinner;

/**
 * Body of /querySource.do: which source of which env.
 */
public class SourceInputDTO {
    private String env;
    private String code;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
