package com.calvatro.horse.common.web;

/**
 * Result codes of the web API; 0 and -1 are the success and failure codes the controllers also
 * write by hand.
 */
public enum ReturnCode {
    SUCCESS(0, "操作成功"),
    FAIL(-1, "操作失败"),
    RESULT_CODE_NOT_LOGIN(401, "用户未登录"),
    RESULT_CODE_EMPTY_MOBILE(402, "用户未绑定手机号"),
    RESULT_CODE_UNAUTHORIZED(403, "未授权访问");

    private final int code;
    private final String desc;

    ReturnCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }

    public String getDesc() {
        return desc;
    }
}
