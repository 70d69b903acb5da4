/*
 * A one-method service contract: a name in, a greeting out.
 */
package com.raltetec.example.scf;

public interface HelloService {
    String sayHello(String name);
}
