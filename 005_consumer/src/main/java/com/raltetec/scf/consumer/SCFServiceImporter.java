/*
 * Contract for turning a service's metadata into the InvocationHandler behind its consumer proxy;
 * failures are reported as SCFException.
 */
package com.raltetec.scf.consumer;

import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;

import java.lang.reflect.InvocationHandler;

public interface SCFServiceImporter
{
    /**
     * 此方法用于创建方法调用的代理类
     * @param metadata
     * @return
     * @throws SCFException
     */
    public InvocationHandler createHandler(SCFServiceMetaData metadata) throws SCFException;
}
