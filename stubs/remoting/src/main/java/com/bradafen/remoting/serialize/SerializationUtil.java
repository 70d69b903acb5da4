/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.serialize;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chooses the serialization of an application object by its class name: the custom one added for
 * that name, else the default (1 Hessian, 2 Java). A peer of the old protocol has each whole
 * request and response written by the old-version serialization.
 */
public class SerializationUtil {
	public static final byte HESSIAN = 1;
	public static final byte JAVA = 2;

	private static final Map<String, CustomSerialization<?>> customs = new ConcurrentHashMap<String, CustomSerialization<?>>();
	private static volatile CustomSerialization<Object> oldVersionSerialization;

	private static final CustomSerialization<Object> DEFAULT = new CustomSerialization<Object>() {
		@Override
		public byte[] serialize(byte protocol, Object object) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (protocol == HESSIAN) {
				Hessian2Output output = new Hessian2Output(bytes);
				output.writeObject(object);
				output.flush();
			} else if (protocol == JAVA) {
				ObjectOutputStream output = new ObjectOutputStream(bytes);
				output.writeObject(object);
				output.flush();
			} else {
				throw new IOException("Unknown serialize type: " + protocol);
			}
			return bytes.toByteArray();
		}

		@Override
		public Object deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
			InputStream input = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
			if (protocol == HESSIAN) {
				return new Hessian2Input(input).readObject();
			} else if (protocol == JAVA) {
				try {
					return new ObjectInputStream(input).readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException(e.toString(), e);
				}
			}
			throw new IOException("Unknown serialize type: " + protocol);
		}
	};

	public static CustomSerialization<Object> getDefaultSerialization() {
		return DEFAULT;
	}

	public static void addCustom(String className, CustomSerialization<?> serialization) {
		customs.put(className, serialization);
	}

	@SuppressWarnings("unchecked")
	public static CustomSerialization<Object> getSerialization(String className) {
		CustomSerialization<?> custom = customs.get(className);
		return custom == null ? DEFAULT : (CustomSerialization<Object>) custom;
	}

	@SuppressWarnings("unchecked")
	public static void setOldVersionSerialization(CustomSerialization<?> serialization) {
		oldVersionSerialization = (CustomSerialization<Object>) serialization;
	}

	public static CustomSerialization<Object> getOldVersionSerialization() throws IOException {
		if (oldVersionSerialization == null) {
			throw new IOException("No old-version serialization is set");
		}
		return oldVersionSerialization;
	}
}
