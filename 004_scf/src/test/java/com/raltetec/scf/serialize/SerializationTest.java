/*
 * Round-trips calls through SCFSerialization for protocol bytes 1 and 2. It also round-trips them
 * through OldSCFSerialization, wrapped in ConnectionRequest and ConnectionResponse. It checks that
 * classes outside the allowed packages are refused. request() is also the call that
 * SCFSocketServerTest sends to its Echo worker.
 */
package com.raltetec.scf.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradafen.remoting.impl.ConnectionRequest;
import com.bradafen.remoting.impl.ConnectionResponse;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFResponse;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URI;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class SerializationTest {

    /**
     * Signatures are class names matched against the worker's parameter types; 3 is boxed to
     * Integer but signed as int.
     */
    public static SCFRequest request() {
        SCFRequest request = new SCFRequest();
        request.setTargetServiceUniqueName("demo.Echo:1.0.0");
        request.setMethodName("echo");
        request.setMethodArgSigs(new String[] { "java.lang.String", "int", "java.util.List" });
        request.setMethodArgs(new Object[] { "hello", 3, Arrays.asList("a", "b") });
        return request;
    }

    /**
     * Compares only the call, not request id or protocol; argument arrays are compared element by
     * element with equals, so the list compares by content.
     */
    static void assertSameCall(SCFRequest expected, SCFRequest actual) {
        assertEquals(expected.getTargetServiceUniqueName(), actual.getTargetServiceUniqueName());
        assertEquals(expected.getMethodName(), actual.getMethodName());
        assertArrayEquals(expected.getMethodArgSigs(), actual.getMethodArgSigs());
        assertArrayEquals(expected.getMethodArgs(), actual.getMethodArgs());
    }

    /** 1 Hessian, 2 Java; the request is read from after a 3-byte prefix, as a frame holds it. */
    @ParameterizedTest
    @ValueSource(bytes = { 1, 2 })
    void requestRoundTrip(byte protocol) throws IOException {
        SCFSerialization serialization = new SCFSerialization();
        byte[] bytes = serialization.serialize(protocol, request());
        // The bytes sit at offset 3 of a longer array, so the check holds only if deserialize
        // starts at the offset it is given.
        byte[] framed = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, framed, 3, bytes.length);
        assertSameCall(request(), serialization.deserialize(protocol, framed, 3));
    }

    private static Object oldRoundTrip(byte protocol, Object message) throws IOException {
        OldSCFSerialization serialization = new OldSCFSerialization();
        // The old format is read from offset 0 of exactly the bytes written.
        return serialization.deserialize(protocol, serialization.serialize(protocol, message), 0);
    }

    private static ConnectionResponse response(byte protocol, Object appResponse, String errorMsg) throws IOException {
        SCFResponse scfResponse = new SCFResponse();
        scfResponse.setAppResponse(appResponse);
        scfResponse.setErrorMsg(errorMsg);
        ConnectionResponse response = new ConnectionResponse();
        // The response id is checked on every round trip.
        response.setRequestId(42);
        response.setSerializeProtocol(protocol);
        response.setAppResponse(scfResponse);
        ConnectionResponse back = (ConnectionResponse) oldRoundTrip(protocol, response);
        assertEquals(42, back.getRequestId());
        return back;
    }

    @ParameterizedTest
    @ValueSource(bytes = { 1, 2 })
    void oldProtocolRoundTrip(byte protocol) throws IOException {
        ConnectionRequest request = new ConnectionRequest();
        request.setId(7);
        request.setSerializeProtocol(protocol);
        request.setApplicationRequest(request());
        ConnectionRequest back = (ConnectionRequest) oldRoundTrip(protocol, request);
        assertEquals(7, back.getId());
        // The old request carries its id and serialize protocol through the round trip.
        assertEquals(protocol, back.getSerializeProtocol());
        assertSameCall(request(), (SCFRequest) back.getApplicationRequest());

        assertEquals("done", ((SCFResponse) response(protocol, "done", null).getAppResponse()).getAppResponse());
        assertEquals("no such service", ((SCFResponse) response(protocol, null, "no such service").getAppResponse()).getErrorMsg());
        // A Throwable result does not come back as itself. It arrives as an old-protocol mina
        // SCFResponse, whose error ends with the message and whose error stack names the exception
        // class.
        Object thrown = ((SCFResponse) response(protocol, new IllegalStateException("broken"), null).getAppResponse()).getAppResponse();
        com.raltetec.scf.mina.domain.SCFResponse old = (com.raltetec.scf.mina.domain.SCFResponse) thrown;
        assertTrue(old.isError() && old.getError().endsWith("broken"), old.getError());
        assertTrue(old.getErrorStack().contains("IllegalStateException: broken"), old.getErrorStack());
    }

    /** A class outside the allowed packages is refused: in a Java stream, or named by a Hessian signature. */
    @Test
    void refusesClassesOutsideTheAllowedPackages() throws IOException {
        SCFRequest request = request();
        // java.net.URI lies outside the allowed packages; with Java serialization the direct read
        // throws InvalidClassException.
        request.setMethodArgSigs(new String[] { "java.net.URI" });
        request.setMethodArgs(new Object[] { URI.create("http://localhost/") });
        byte[] javaBytes = new SCFSerialization().serialize((byte) 2, request);
        assertThrows(InvalidClassException.class, () -> new SCFSerialization().deserialize((byte) 2, javaBytes, 0));
        // Wrapped in an old request, both protocols refuse it with an IOException, of which
        // InvalidClassException is one kind.
        for (byte protocol : new byte[] { 1, 2 }) {
            ConnectionRequest wrapped = new ConnectionRequest();
            wrapped.setSerializeProtocol(protocol);
            wrapped.setApplicationRequest(request);
            assertThrows(IOException.class, () -> oldRoundTrip(protocol, wrapped));
        }
    }
}
