/*
 * InvocationHandler behind the consumer proxy. It turns each call into an SCFRequest and sends it
 * through a Client to the configured target. Once another handler has been installed through
 * _setSCFHandler, all later calls are delegated to it instead. The constructor also registers
 * serializations in the static SerializationUtil, and does so again for every handler constructed.
 */
package com.raltetec.scf.spring.util;

import com.bradafen.remoting.Client;
import com.bradafen.remoting.impl.DefaultConnectionManager;
import com.bradafen.remoting.serialize.SerializationUtil;
import com.raltetec.scf.consumer.impl.SCFServiceConsumerInvocationHandler;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFResponse;
import com.raltetec.scf.exception.SCFException;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.serialize.OldSCFSerialization;
import com.raltetec.scf.serialize.SCFSerialization;
import com.raltetec.scf.util.SCFServiceTargetUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class SCFSpringConsumerBeanHandler implements InvocationHandler {


    /**
     * Null until _setSCFHandler is called. Once set, every call other than toString and
     * _setSCFHandler goes to it instead of the network.
     */
    private InvocationHandler targetHandler;
    private static final String DEFAULT_VERSION = "1.0.0";

    private final String target;
    //serviceInterface
    private final String serviceInterface;
    //serviceVersion
    private final String version;

    public SCFSpringConsumerBeanHandler(String target, String serviceInterface, String version) {
        this.target = target;
        this.serviceInterface = serviceInterface;
        // A null or blank version falls back to the default; for example, " " becomes "1.0.0".
        if (version == null || "".equals(version.trim())) {
            this.version = DEFAULT_VERSION;
        } else {
            this.version = version;
        }
        SerializationUtil.addCustom(SCFRequest.class.getName(), new SCFSerialization());
        SerializationUtil.setOldVersionSerialization(new OldSCFSerialization());
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // toString is answered locally with the handler class's string, so it never needs a remote
        // call. equals and hashCode are not special-cased and take the remote path.
        if ("toString".equals(method.getName())) {
            return SCFSpringConsumerBeanHandler.class.toString();
        }

        if ("_setSCFHandler".equals(method.getName())) {
            this.targetHandler = (InvocationHandler) args[0];
            return null;
        }

        if (this.targetHandler != null) {
            return this.targetHandler.invoke(proxy, method, args);
        }
        // Without a delegate or a target there is nowhere to send the call, so it fails with code
        // SCF-6005.
        if (target == null) {
            throw new SCFException("SCF-6005");
        }


        SCFRequest request = new SCFRequest();
        request.setMethodArgs(args);
        request.setMethodName(method.getName());
        // The remote side is addressed as interface and version joined by a colon, for example
        // "com.x.Foo:1.0.0".
        request.setTargetServiceUniqueName(this.serviceInterface + ":" + this.version);
        request.setMethodArgSigs(createParamSignature(method.getParameterTypes()));

        // The Client comes from the shared DefaultConnectionManager, keyed by the remoting app
        // type and the target formatted by SCFServiceTargetUtil.
        Client serviceConsumer = DefaultConnectionManager.getInstance().get(SCFConstants.APPTYPE_FORREMOTING, SCFServiceTargetUtil.formatTargetURL(this.target));

        SCFResponse scfResp = (SCFResponse) serviceConsumer.invoke(request);

        Object appResp = scfResp.getAppResponse();
        // The application response and the invoked method are passed to the shared consumer check
        // before the value is returned unchanged.
        SCFServiceConsumerInvocationHandler.checkAppRespForException(appResp, method);

        return appResp;
    }

    /**
     * Builds one name per parameter class, for example int becomes "int" and String[] becomes
     * "[Ljava.lang.String;". A no-argument method yields an empty array.
     */
    private String[] createParamSignature(Class<?>[] args) {
        if ((args == null) || (args.length == 0))
            return new String[0];

        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; ++x) {
            paramSig[x] = args[x].getName();
        }
        return paramSig;
    }

    private String targetIP(String targetURL) {
        int idx = targetURL.indexOf(":");
        return targetURL.substring(0, idx);
    }

    private boolean isOldProtocol(String url) {
        return !url.contains("_");
    }
}
