/*
 * Encodes and decodes a new-domain SCFRequest together with its method arguments: the request
 * object is written first and each argument follows it. Writing handles Hessian, Java
 * serialization, and any other protocol byte, which falls back to the remoting library's default
 * serialization. Reading accepts only Hessian and Java and reads as many arguments as there are
 * signatures. It also limits which classes a peer's bytes may create: the Java path installs
 * JAVA_FILTER on each stream it opens, and the Hessian path types each argument by a class
 * resolved through allowedClass.
 */
package com.raltetec.scf.serialize;

import com.bradafen.remoting.serialize.CustomSerialization;
import com.bradafen.remoting.serialize.SerializationUtil;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.util.LoggerInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;

/**
 * SCF 的序列化 Fiber 的序列化
 * 
 */
public class SCFSerialization implements CustomSerialization<SCFRequest> {
	private static final Log LOGGER = LoggerInit.LOGGER;

	/**
	 * Packages whose classes a peer's message may hold, with those the system property
	 * scf.serialize.allow lists, for example -Dscf.serialize.allow=com.example.,org.example.dto.
	 */
	private static final String[] ALLOWED_PACKAGES = (System.getProperty("scf.serialize.allow", "")
			+ ",java.lang.,java.util.,java.math.,java.time.,java.sql.,com.raltetec.").split(",");

	/** Lets a Java-protocol stream create instances of allowed classes only. */
	static final ObjectInputFilter JAVA_FILTER = info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
			: isAllowed(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;

	/**
	 * Arrays are unwrapped to their component type, so String[][] is judged as String. Primitives
	 * pass, and other types pass by plain name-prefix match, so "com.raltetec." also covers its
	 * subpackages. Empty prefixes are skipped: with the property unset, the joined list begins
	 * with a comma and split yields "" as its first element, which would otherwise match every
	 * name.
	 */
	static boolean isAllowed(Class<?> type) {
		while (type.isArray()) {
			type = type.getComponentType();
		}
		if (type.isPrimitive()) {
			return true;
		}
		for (String prefix : ALLOWED_PACKAGES) {
			if (!prefix.isEmpty() && type.getName().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The class a peer names in an argument signature, loaded without being initialized, if allowed. */
	static Class<?> allowedClass(String name) throws ClassNotFoundException {
		// Passing false for initialize keeps static initializers from running for a class that is
		// only being checked.
		Class<?> type = Class.forName(name, false, SCFSerialization.class.getClassLoader());
		if (!isAllowed(type)) {
			throw new ClassNotFoundException(name + " is not an allowed class");
		}
		return type;
	}

	@Override
	public byte[] serialize(byte protocol, SCFRequest t) throws IOException {
		if (protocol == SCFConstants.HESSIAN_BYTE) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Hessian2Output hessianOutput = new Hessian2Output(output);
			// The request and its arguments share one Hessian2Output. The flush before toByteArray
			// pushes out its buffered bytes.
			hessianOutput.writeObject(t);
			Object[] args = t.getMethodArgs();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					hessianOutput.writeObject(args[i]);
				}
			}
			hessianOutput.flush();
			return output.toByteArray();
		}else if (protocol == SCFConstants.JAVA_BYTE) {
			ByteArrayOutputStream javaBytes = new ByteArrayOutputStream();
			ObjectOutputStream javaOutput = new ObjectOutputStream(javaBytes);
			javaOutput.writeObject(t);
			Object[] args = t.getMethodArgs();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					// each argument is a stream of its own, as deserialize reads it
					javaOutput.flush();
					javaOutput = new ObjectOutputStream(javaBytes);
					javaOutput.writeObject(args[i]);
				}
			}
			// The last stream still holds buffered bytes. Example: with two arguments the output
			// holds three stream headers, one for the request and one per argument.
			javaOutput.flush();
			return javaBytes.toByteArray();
		}else {
			// The request and each argument are serialized separately with the default
			// serialization and concatenated. deserialize has no matching branch for such
			// protocols.
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			CustomSerialization serialize = SerializationUtil.getDefaultSerialization();
			byteBuffer.write(serialize.serialize(protocol, t));
			Object[] args = t.getMethodArgs();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					byteBuffer.write(serialize.serialize(protocol, args[i]));
				}
			}
			return byteBuffer.toByteArray();
		}
	}

	@Override
	public SCFRequest deserialize(byte protocol, byte[] bytes, int idx)
			throws IOException {
		
		if (SCFConstants.HESSIAN_BYTE == protocol) {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, bytes.length-idx);
			Hessian2Input hessianInput = new Hessian2Input(input);
			SCFRequest request = (SCFRequest)hessianInput.readObject();
			
				String[] sig = request.getMethodArgSigs();
				Object[] args = new Object[sig.length];
				Class[] classSig = new Class[sig.length];
				for (int x=0;x<sig.length;x++) {
					Class signature = getPrimitiveType(sig[x]);
					if (signature != null) {
						classSig[x] = signature;
						continue;
					}
					try {
						classSig[x] = allowedClass(sig[x]);
					} catch (ClassNotFoundException e) {
					}
				}
				
				// Arguments are read in signature order from the same Hessian input that produced
				// the request.
				for (int i = 0; i < request.getMethodArgSigs().length; i++) {
					args[i] = hessianInput.readObject(classSig[i]);
				}
			
			request.setMethodArgs(args);
			return request;
			
		} else if (SCFConstants.JAVA_BYTE == protocol) {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, bytes.length-idx);
			ObjectInputStream  javaInput = new ObjectInputStream(input);
			javaInput.setObjectInputFilter(JAVA_FILTER);
			try {
				
				SCFRequest request = (SCFRequest)javaInput.readObject();
				Object[] args = new Object[request.getMethodArgSigs().length];
				for (int i = 0; i < request.getMethodArgSigs().length; i++) {
					// Each argument gets a fresh stream that starts where the previous read
					// stopped, at bytes.length minus what is still unread. Example: with 100 bytes
					// and 40 unread, the new stream covers offsets 60 to 99. A filter belongs to a
					// single stream, so JAVA_FILTER is set again on each one.
					input = new ByteArrayInputStream(bytes,bytes.length - input.available(), input.available());
					javaInput = new ObjectInputStream(input);
					javaInput.setObjectInputFilter(JAVA_FILTER);
					args[i] =  javaInput.readObject();
				}
				request.setMethodArgs(args);
				return request;
			} catch (ClassNotFoundException clf) {
				// Logged with the missing class name, then rethrown as IOException carrying only
				// the message.
				LOGGER.fatal("反序列化时在本地无法找到类["+ clf.getMessage()+"].", clf);
				throw new IOException(clf.getMessage());
			} finally {
				input.close();
				javaInput.close();
			}
		} 
		// Unlike the decoding failures above, which raise IOException, unknown protocols raise
		// IllegalArgumentException.
		throw new IllegalArgumentException("不可识别的序列化协议: "+protocol);
	}
	
	/**
	 * Maps the nine primitive and void keywords to their Class objects and returns null for any
	 * other name, so the caller then looks the name up through allowedClass.
	 */
	private Class getPrimitiveType(String name) {
		if (name.equals("byte")) {
			return Byte.TYPE;
		} 
		if(name.equals("short")) {
			return Short.TYPE;
		} 
		if(name.equals("int")) {
			return Integer.TYPE;
		} 
		if(name.equals("long")) {
			return Long.TYPE;
		} 
		if(name.equals("char")) {
			return Character.TYPE;
		} 
		if(name.equals("float")) {
			return Float.TYPE;
		} 
		if(name.equals("double")) {
			return Double.TYPE;
		} 
		if(name.equals("boolean")) {
			return Boolean.TYPE;
		} 
		if(name.equals("void")) {
			return Void.TYPE;
		}	
		return null;
	}
}
