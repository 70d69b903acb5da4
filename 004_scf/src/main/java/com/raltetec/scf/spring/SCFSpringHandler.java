package com.raltetec.scf.spring;

import java.lang.reflect.InvocationHandler;

/**
 * spring 扫描到的生成的proxy类的父接口,用于后续设置回调
 *
 */
public interface SCFSpringHandler {
    /**
     * 设置scf代理的handler
     * @param scfHandler
     */
    void _setSCFHandler(InvocationHandler scfHandler);
}
