/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.serialize;

import java.io.IOException;

/**
 * Writes and reads the application objects of a connection; protocol is the URL's serialize
 * type (1 Hessian, 2 Java). deserialize reads from bytes[idx] on.
 */
public interface CustomSerialization<T> {

	byte[] serialize(byte protocol, T object) throws IOException;

	T deserialize(byte protocol, byte[] bytes, int idx) throws IOException;
}
