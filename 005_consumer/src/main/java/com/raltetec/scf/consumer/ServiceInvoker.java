/*
 * Contract for one service call: from the reflected method, its arguments and a data map, return
 * the result or throw.
 */
package com.raltetec.scf.consumer;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 
 * 此接口定义了对服务进行调用的方法， 实现此接口的类，是服务调用时实际处理的类，中间可以通过装饰器插入各种实现。
 * 
 */
public interface ServiceInvoker
{
    public Object invokeService(Method method, Object[] args, Map<String, Object> tdata)
            throws Throwable;
}
