package com.raltetec.registry.common.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The unit exchanged with the registry server, both ways: a list of protocol elements.
 */
public class ProtocolPackage implements Serializable, Iterable<ProtocolElement> {
	private static final long serialVersionUID = 1L;

	private final List<ProtocolElement> elements = new ArrayList<ProtocolElement>();

	public void add(ProtocolElement element) {
		elements.add(element);
	}

	public int countElements() {
		return elements.size();
	}

	@Override
	public Iterator<ProtocolElement> iterator() {
		return elements.iterator();
	}
}
