/*
 * Base for invokers that wrap another ServiceInvoker. The default invokeService forwards the
 * method, arguments and data map unchanged, so subclasses override it to add work before or after
 * delegating.
 */
package com.raltetec.scf.consumer.impl;

import com.raltetec.scf.consumer.ServiceInvoker;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 将调用委托给被包装的ServiceInvoker
 */
abstract class ServiceInvokerDecorator implements ServiceInvoker
{
    
    protected final ServiceInvoker invoker;

    public ServiceInvokerDecorator(ServiceInvoker invoker)
    {
        this.invoker = invoker;
    }

    @Override
    public Object invokeService(Method method, Object[] args,
            Map<String, Object> tdata) throws Throwable
    {
        
        return invoker.invokeService(method, args, tdata);
    }
    
}
