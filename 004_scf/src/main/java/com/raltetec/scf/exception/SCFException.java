package com.raltetec.scf.exception;

/**
 * SCF framework error. Unchecked, so that it reaches the caller of a service proxy as itself
 * whatever the interface method declares.
 */
public class SCFException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SCFException(String message) {
        super(message);
    }

    /**
     * @param detail what was being done, e.g. the service called; appended to the message
     */
    public SCFException(String message, String detail) {
        this(message, detail, null);
    }

    public SCFException(String message, Throwable cause) {
        super(message, cause);
    }

    public SCFException(String message, String detail, Throwable cause) {
        super(detail == null || detail.equals(message) ? message : message + " (" + detail + ")", cause);
    }
}
