package com.raltetec.scf.domain;

/**
 * A method's own client timeout, carried in a target URL as the segment "#methodName=timeoutMs".
 */
public class MethodSpecial {
    private static final String PREFIX = "#";

    private final String methodName;
    private final long clientTimeout;

    public MethodSpecial(String methodName, long clientTimeout) {
        this.methodName = methodName;
        this.clientTimeout = clientTimeout;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getClientTimeout() {
        return clientTimeout;
    }

    @Override
    public String toString() {
        return PREFIX + methodName + "=" + clientTimeout;
    }

    /**
     * The inverse of toString for a "&amp;" segment of a target URL; null for a segment without a
     * method special. The segment may start with the URL's "ip:port?".
     */
    public static MethodSpecial parseMethodSpecial(String segment) {
        int start = segment.indexOf(PREFIX);
        int eq = segment.indexOf('=', start);
        if (start < 0 || eq < 0) {
            return null;
        }
        try {
            return new MethodSpecial(segment.substring(start + 1, eq), Long.parseLong(segment.substring(eq + 1).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
