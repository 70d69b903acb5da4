package com.raltetec.scf.domain;

import java.io.Serializable;

/**
 * The answer to an SCFRequest: the method's return value, or the Throwable it threw, as
 * appResponse; or an SCF error message when the call could not be made.
 */
public class SCFResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object appResponse;
    private String errorMsg;

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isError() {
        return errorMsg != null;
    }
}
