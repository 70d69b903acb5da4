package com.raltetec.registry.common.protocol;

/**
 * Protocol version notice from the server; clients ignore it.
 */
public class VersionElement implements ProtocolElement {
	private static final long serialVersionUID = 1L;
}
