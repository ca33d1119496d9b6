package com.calvatro.horse.common.web;

/**
 * The reply body of the web API: a code, a message and the data.
 */
public class JsonResult {

    private String code;
    private String message;
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The text of the ReturnCode whose code is getCode(), or null when no ReturnCode has it.
     */
    public String getErrMsg() {
        for (ReturnCode returnCode : ReturnCode.values()) {
            if (returnCode.getCodeStr().equals(getCode())) {
                return returnCode.getDesc();
            }
        }
        return null;
    }
}
