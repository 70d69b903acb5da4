/*
 * Bridges the old SCF wire format, the mina-domain SCFRequest and SCFResponse, and the remoting
 * layer's ConnectionRequest and ConnectionResponse, which wrap the newer domain objects. On write,
 * serialize converts a connection object into an old-format object, and SerializeUtil encodes it
 * with Hessian or Java serialization according to the protocol copied onto that object. On read,
 * DeserializeUtil decodes the old object and the method arguments that follow it, and the result
 * is then converted back. Arguments travel as separate objects written after the request, and the
 * count of argument signatures decides how many are read. Only the Java and Hessian protocol bytes
 * are accepted; any other value raises IOException.
 */
package com.raltetec.scf.serialize;

import com.bradafen.remoting.impl.ConnectionRequest;
import com.bradafen.remoting.impl.ConnectionResponse;
import com.bradafen.remoting.serialize.CustomSerialization;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.mina.domain.SCFRequest;
import com.raltetec.scf.mina.domain.SCFResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * SCF 的序列化 Fiber 的序列化
 * 
 *
 */
public class OldSCFSerialization implements CustomSerialization<Object> {

	@Override
	public byte[] serialize(byte protocol, Object object) throws IOException {
		// SerializeUtil chooses Hessian or Java from the protocol stored on the converted object,
		// which comes from the connection's serializeProtocol, not from this parameter.
		if (SCFConstants.JAVA_BYTE == protocol
				|| SCFConstants.HESSIAN_BYTE == protocol) {
			if (object instanceof ConnectionRequest) {
				SCFRequest oldScfRequest = connRequest2scfRequest((ConnectionRequest) object);
				return SerializeUtil.serialize(oldScfRequest);
			} else if (object instanceof ConnectionResponse) {
				SCFResponse oldScfResponse = connResponse2scfResponse((ConnectionResponse) object);
				return SerializeUtil.serialize(oldScfResponse);
			}
			throw new IOException("不可识别的序列化对象类型: " + object.getClass());
		}
		throw new IOException("不支持的序列化协议: " + protocol );
	}

	@Override
	public Object deserialize(byte protocol, byte[] bytes, int idx)
			throws IOException {

		if (SCFConstants.JAVA_BYTE == protocol
				|| SCFConstants.HESSIAN_BYTE == protocol) {
			// Within this guard, DeserializeUtil decodes HESSIAN_BYTE with Hessian and everything
			// else, meaning JAVA_BYTE, with Java serialization.
			Object oldScfObj = DeserializeUtil.deserialize(protocol, bytes, idx);
			if (oldScfObj instanceof SCFRequest) {
				return scfRequest2ConnRequest((SCFRequest) oldScfObj);
			} else if (oldScfObj instanceof SCFResponse) {
				return scfResponse2connResponse((SCFResponse) oldScfObj);
			}
			throw new IOException("不可识别的反序列化对象类型: " + oldScfObj.getClass());
		}
		throw new IOException("不支持的序列化协议: " + protocol);

	}

	/**
	 * The method name, arguments, signatures and target service move into a new domain request.
	 * The request id and protocol go onto the connection wrapper instead.
	 */
	private ConnectionRequest scfRequest2ConnRequest(SCFRequest oldScfRequest) {

		com.raltetec.scf.domain.SCFRequest newScfRequest = new com.raltetec.scf.domain.SCFRequest();
		newScfRequest.setMethodName(oldScfRequest.getMethodName());
		newScfRequest.setMethodArgs(oldScfRequest.getMethodArgs());
		newScfRequest.setMethodArgSigs(oldScfRequest.getMethodArgSigs());
		newScfRequest.setTargetServiceUniqueName(oldScfRequest.getTargetServiceUniqueName());

		ConnectionRequest connRequest = new ConnectionRequest();
		connRequest.setId(oldScfRequest.getRequestId());
		connRequest.setApplicationRequest(newScfRequest);
		connRequest.setSerializeProtocol(oldScfRequest.getProtocol());

		return connRequest;
	}

	/**
	 * The first matching case wins. A nonzero connection result copies the transport error and its
	 * stack. An application error flag copies only the message. A Throwable result is sent as
	 * text: the fixed prefix plus its message, together with its rendered stack, not as an object.
	 * Anything else is passed through as the plain response. Example: result 0 and an app response
	 * of IllegalStateException("x") give an error of prefix + "x" and a stack beginning "[Server
	 * Error Stack]: java.lang.IllegalStateException: x".
	 */
	private SCFResponse connResponse2scfResponse(ConnectionResponse connResponse) {
		// The cast expects the domain SCFResponse. When the result is nonzero, the first branch is
		// taken and this object is never dereferenced.
		com.raltetec.scf.domain.SCFResponse newScfResponse = (com.raltetec.scf.domain.SCFResponse) connResponse
				.getAppResponse();
		SCFResponse oldScfResponse = new SCFResponse();
		oldScfResponse.setRequestId(connResponse.getRequestId());
		oldScfResponse.setProtocol(connResponse.getSerializeProtocol());

		if (0 != connResponse.getResult()) {
			oldScfResponse.setError(connResponse.getErrorMsg());
			oldScfResponse.setErrorStack(connResponse.getErrorStack());
		} else if (newScfResponse.isError()) {
			oldScfResponse.setError(newScfResponse.getErrorMsg());
		} else if (newScfResponse.getAppResponse() instanceof Throwable) {
			Throwable bizException = (Throwable) newScfResponse
					.getAppResponse();
			CharArrayWriter stackTraceHolder = new CharArrayWriter();
			PrintWriter writer = new PrintWriter(stackTraceHolder);
			bizException.printStackTrace(writer);
			oldScfResponse.setError("SCF服务端业务层出现异常: " + bizException.getMessage());
			oldScfResponse.setErrorStack(stackTraceHolder.toString());
		} else {
			oldScfResponse.setResponse(newScfResponse.getAppResponse());
		}

		return oldScfResponse;
	}

	/**
	 * The protocol copied here is what SerializeUtil.serialize later reads to choose the encoding.
	 */
	private SCFRequest connRequest2scfRequest(ConnectionRequest connRequest) {
		com.raltetec.scf.domain.SCFRequest newScfRequest = (com.raltetec.scf.domain.SCFRequest) connRequest
				.getApplicationRequest();
		SCFRequest oldScfRequest = new SCFRequest();
		oldScfRequest.setMethodName(newScfRequest.getMethodName());
		oldScfRequest.setMethodArgs(newScfRequest.getMethodArgs());
		oldScfRequest.setMethodArgSigs(newScfRequest.getMethodArgSigs());
		oldScfRequest.setTargetServiceUniqueName(newScfRequest.getTargetServiceUniqueName());
		oldScfRequest.setRequestId(connRequest.getId());
		oldScfRequest.setProtocol(connRequest.getSerializeProtocol());
		return oldScfRequest;
	}

	/**
	 * A stored stack trace takes priority: the whole old response becomes the app response, so the
	 * caller receives both the message and the stack. An error without a stack becomes the error
	 * message alone. A response that is not flagged as an error becomes the plain result. If
	 * isError is set while both the error and the stack are null, no branch applies and the new
	 * response stays empty.
	 */
	private ConnectionResponse scfResponse2connResponse(SCFResponse oldScfResponse) {
		ConnectionResponse connResponse = new ConnectionResponse();
		com.raltetec.scf.domain.SCFResponse newScfResponse = new com.raltetec.scf.domain.SCFResponse();
		
		if (null != oldScfResponse.getErrorStack() ) {
			newScfResponse.setAppResponse(oldScfResponse);
		} else if (null != oldScfResponse.getError()) {
			newScfResponse.setErrorMsg(oldScfResponse.getError());
		} else if (!oldScfResponse.isError() ){
			newScfResponse.setAppResponse(oldScfResponse.getResponse());
		}
		connResponse.setAppResponse(newScfResponse);
		connResponse.setRequestId(oldScfResponse.getRequestId());
		connResponse.setSerializeProtocol(oldScfResponse.getProtocol());
		return connResponse;
		
	}
	
	private static class DeserializeUtil {

		static Object deserialize(byte protocol, byte[] bytes,
				int idx) throws IOException {
			if (SCFConstants.HESSIAN_BYTE == protocol) {
				return hessianDeserialize(bytes, idx);
			}
			return javaDeserialize(bytes, idx);
		}

		/**
		 * One ObjectInputStream reads the request and then one object per signature, matching
		 * javaSerialize, which writes them all into a single stream. JAVA_FILTER limits which
		 * classes each of these reads may create.
		 */
		static Object javaDeserialize(byte[] bytes, int idx)
				throws IOException {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx,
					bytes.length - idx);
			ObjectInputStream objectInput = new ObjectInputStream(input);
			objectInput.setObjectInputFilter(SCFSerialization.JAVA_FILTER);
			try {
				Object object = objectInput.readObject();
				if (object instanceof SCFRequest) {
					SCFRequest request = (SCFRequest) object;
					// The protocol field is transient and comes back unset, so it is restored here
					// so that a reply can be encoded the same way.
					request.setProtocol(SCFConstants.JAVA_BYTE);
					// The number of arguments comes from the signatures, so a request with N
					// signatures must be followed by exactly N objects or the read fails.
					int argsLen = request.getMethodArgSigs().length;
					Object[] args = new Object[argsLen];
					for (int i = 0; i < argsLen; i++) {
						args[i] = objectInput.readObject();
					}
					request.setMethodArgs(args);
				} else if (object instanceof SCFResponse) {
					SCFResponse response = (SCFResponse) object;
					response.setProtocol(SCFConstants.JAVA_BYTE);
				}

				return object;
			} catch (ClassNotFoundException clf) {
				throw new IOException(clf.toString());
			} finally {
				objectInput.close();
				input.close();
			}
		}

		@SuppressWarnings("unchecked")
		static Object hessianDeserialize(byte[] bytes, int idx)
				throws IOException {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx,
					bytes.length - idx);
			Hessian2Input hessianInput = new Hessian2Input(input);
			try {
				Object object = hessianInput.readObject();
				if (object instanceof SCFRequest) {
					SCFRequest request = (SCFRequest) object;
					request.setProtocol(SCFConstants.HESSIAN_BYTE);

					String[] methodArgSigs = request.getMethodArgSigs();
					int argSigsLen = methodArgSigs.length;
					Class[] classSig = new Class[argSigsLen];
					for (int x = 0; x < argSigsLen; x++) {
						Class signature = getPrimitiveType(methodArgSigs[x]);
						if (signature != null) {
							classSig[x] = signature;
						} else {
							classSig[x] = SCFSerialization.allowedClass(methodArgSigs[x]);
						}
					}
					Object[] args = new Object[argSigsLen];
					for (int i = 0; i < argSigsLen; i++) {
						args[i] = hessianInput.readObject(classSig[i]);
					}
					request.setMethodArgs(args);
				} else if (object instanceof SCFResponse) {
					SCFResponse response = (SCFResponse) object;
					response.setProtocol(SCFConstants.HESSIAN_BYTE);
				}

				return object;
			} catch (ClassNotFoundException clf) {
				throw new IOException(clf.toString());
			} finally {
				input.close();
			}
		}

		/**
		 * The match is exact and case-sensitive. Returns null for any other name, such as "Int" or
		 * "java.lang.Integer", so the caller treats that name as a class name.
		 */
		private static Class<?> getPrimitiveType(String name) {
			if (name.equals("byte")) {
				return Byte.TYPE;
			}
			if (name.equals("short")) {
				return Short.TYPE;
			}
			if (name.equals("int")) {
				return Integer.TYPE;
			}
			if (name.equals("long")) {
				return Long.TYPE;
			}
			if (name.equals("char")) {
				return Character.TYPE;
			}
			if (name.equals("float")) {
				return Float.TYPE;
			}
			if (name.equals("double")) {
				return Double.TYPE;
			}
			if (name.equals("boolean")) {
				return Boolean.TYPE;
			}
			if (name.equals("void")) {
				return Void.TYPE;
			}
			return null;
		}
	}

	private static class SerializeUtil {
		static byte[] serialize(Object obj) throws IOException {
			// obj must be an old SCFRequest or SCFResponse; any other type fails the cast. Any
			// protocol other than HESSIAN_BYTE is encoded with Java serialization.
			byte protocol = (obj instanceof SCFRequest) ? ((SCFRequest) obj)
					.getProtocol() : ((SCFResponse) obj).getProtocol();
			return (SCFConstants.HESSIAN_BYTE == protocol) ? hessianSerialize(obj)
					: javaSerialize(obj);
		}

		static byte[] hessianSerialize(Object object) throws IOException {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			Hessian2Output hessianOutput = new Hessian2Output(byteOutput);
			try {
				hessianOutput.writeObject(object);
				if (object instanceof SCFRequest) {
					SCFRequest request = (SCFRequest) object;
					Object[] args = request.getMethodArgs();
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							hessianOutput.writeObject(args[i]);
						}
					}
				}
				// Hessian2Output buffers internally, so without this flush the byte array would be
				// missing the tail of the message.
				hessianOutput.flush();
				return byteOutput.toByteArray();
			} finally {
				byteOutput.close();
			}
		}

		/**
		 * The request and then each non-null-array argument go into one stream, in the order
		 * javaDeserialize reads them back.
		 */
		static byte[] javaSerialize(Object object) throws IOException {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			ObjectOutputStream objOutput = new ObjectOutputStream(byteOutput);
			try {
				objOutput.writeObject(object);
				if (object instanceof SCFRequest) {
					SCFRequest request = (SCFRequest) object;
					Object[] args = request.getMethodArgs();
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							objOutput.writeObject(args[i]);
						}
					}
				}
				return byteOutput.toByteArray();
			} finally {
				objOutput.close();
				byteOutput.close();
			}
		}
	}
}
