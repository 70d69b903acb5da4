/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.impl;

/**
 * A request as it travels: its id, the application request and the serialize type.
 */
public class ConnectionRequest {
	private long id;
	private Object applicationRequest;
	private byte serializeProtocol;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Object getApplicationRequest() {
		return applicationRequest;
	}

	public void setApplicationRequest(Object applicationRequest) {
		this.applicationRequest = applicationRequest;
	}

	public byte getSerializeProtocol() {
		return serializeProtocol;
	}

	public void setSerializeProtocol(byte serializeProtocol) {
		this.serializeProtocol = serializeProtocol;
	}
}
