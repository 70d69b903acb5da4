/*
 * Names the app, service and method a rule watches and tests incoming names against them.
 */
package com.raltetec.common.statistics.rule;

import java.util.Objects;

/**
 * The app, service and method whose stats a rule is fed.
 */
public class RuleKeys {
    private final String app;
    private final String service;
    private final String method;

    public RuleKeys(String app, String service, String method) {
        this.app = app;
        this.service = service;
        this.method = method;
    }

    /**
     * Null-safe comparison: a key left null matches only a null name, and the method is ignored
     * here.
     */
    public boolean matches(String app, String service) {
        return Objects.equals(this.app, app) && Objects.equals(this.service, service);
    }

    /**
     * Adds the method to the two-key test, so all three must match.
     */
    public boolean matches(String app, String service, String method) {
        return matches(app, service) && Objects.equals(this.method, method);
    }

    @Override
    public String toString() {
        return app + "/" + service + "/" + method;
    }
}
