package com.raltetec.registry.common;

import java.io.Serializable;

/**
 * Version of the data of one data id; the server counts it up with every change.
 */
public class Revision implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long value;

	public Revision(long value) {
		this.value = value;
	}

	public Revision next() {
		return new Revision(value + 1);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Revision && ((Revision) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
