package com.raltetec.scf.consumer;

import com.bradafen.remoting.RemotingException;
import com.bradafen.remoting.ResponseFuture;
import com.raltetec.scf.domain.SCFResponse;
import com.raltetec.scf.exception.SCFException;

/**
 * 客户端发起异步调用时返回此数据结构
 * 在接下来代码中需调用getResponse方法获取服务端的应答
 */
public class SCFResponseFuture
{
    /**
     * Holds one pending call per thread. getResponse only sees a future set by setFuture on the
     * same thread, and a later setFuture replaces the earlier one; once it has the answer,
     * getResponse clears it.
     */
    public static ThreadLocal<ResponseFuture> future = new ThreadLocal<ResponseFuture>();
    
    public static void setFuture(final ResponseFuture _future)
    {
        future.set(_future);
    }
    
    /**
     * 获取发送异步消息后的返回应答，此方法会阻塞直到获得到返回消息或超时
     * @param timeout
     * @return
     * @throws SCFException
     */
    public static Object getResponse(final long timeout) throws SCFException
    {
        if (future.get() == null)
        {
            throw new SCFException("线程[" + Thread.currentThread() + "]没有设置线程局部变量ResponseFuture.");
        }
        
        SCFResponse scfResp = null;
        try
        {
            // Blocks for up to timeout. A RemotingException from the wait is rethrown as an
            // SCFException.
            scfResp = (SCFResponse) future.get().get(timeout);
            future.remove();
            if (scfResp.isError())
            {
                throw new SCFException(scfResp.getErrorMsg(), scfResp.getErrorMsg());
            }
            return scfResp.getAppResponse();
        }
        catch (RemotingException re)
        {
            throw new SCFException(re.getMessage(), re);
        }
    }
}
