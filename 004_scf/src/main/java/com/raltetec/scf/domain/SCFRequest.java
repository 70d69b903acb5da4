package com.raltetec.scf.domain;

import java.io.Serializable;

/**
 * A call of one method of a service. The arguments are transient: the serializations write them
 * after the request, each read back by its signature.
 */
public class SCFRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String methodName;
    private transient Object[] methodArgs;
    private String[] methodArgSigs;
    private String targetServiceUniqueName;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }
}
