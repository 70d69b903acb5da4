/*
 * Greets by name and appends the serving JVM's runtime name, showing which process answered.
 */
package com.raltetec.example.scf;

import java.lang.management.ManagementFactory;

public class HelloServiceImpl implements HelloService {
    public String sayHello(String name) {
        return "Hello " + name + ", from provider process " + ManagementFactory.getRuntimeMXBean().getName();
    }
}
