/*
 * Turns remoting callbacks into three outcomes for an application listener: a normal result, an
 * exception the application returned, or a framework failure. The nested adapter wraps such a
 * listener so the remoting layer can call it as a CallbackListener.
 */
package com.raltetec.scf;

import com.bradafen.remoting.CallbackListener;
import com.raltetec.scf.domain.SCFResponse;
import com.raltetec.scf.exception.SCFException;

public interface SCFCallbackListener {

    void onAppResponse(Object appResponse);

    void onAppException(Throwable appException);

    void onSCFException(SCFException scfException);

    class SCFCallbackAdapter implements CallbackListener {

        private final SCFCallbackListener scfCallback;

        public SCFCallbackAdapter(SCFCallbackListener _callback) {
            this.scfCallback = _callback;
        }

        public void handleResponse(Object appResponse) {
            final SCFResponse scfResp = (SCFResponse) appResponse;
            final Object appResp = scfResp.getAppResponse();

            // The error flag is checked before the payload type, so a framework error wins even
            // when the payload is a Throwable. A Throwable payload without the flag goes to
            // onAppException. A response that is not an SCFResponse fails at the cast above.
            if (scfResp.isError()) {
                scfCallback.onSCFException(new SCFException(
                        scfResp.getErrorMsg(), scfResp.getErrorMsg()));
            } else {
                if (appResp instanceof Throwable) {
                    scfCallback.onAppException((Throwable) appResp);
                } else {
                    scfCallback.onAppResponse(appResp);
                }
            }
        }

        @Override
        public void onRemotingException(int errorType, String errorMsg) {
            // The errorType code is not passed on, and the message fills both SCFException
            // arguments.
            scfCallback.onSCFException(new SCFException(errorMsg, errorMsg));
        }
    }
}
