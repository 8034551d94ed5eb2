package com.lorlavan.tpvvinapplibrary;

/**
 * A payment that did not succeed: the error code and its description.
 */
public class ErrorResponse {
    private String code;
    private String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ErrorResponse{code=" + code + ", desc=" + desc + "}";
    }
}
