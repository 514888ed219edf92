/*
 * Declares the push and poll steps the aspect calls around each annotated method, plus one
 * per-thread Stack, static and so shared by every subclass, for recording data sources across
 * nested calls.
 */
package cn.gartavik.dynamicdatasource.service;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import java.util.Stack;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 动态切换数据源
 * */
public abstract class AbstractCheckoutDataSource {
    /**
     * 存放动态切换拿出的数据源堆栈
     * */
    protected static ThreadLocal<Stack> threadLocal = new ThreadLocal<>();

    /**
     * 动态数据源
     * */
    private DynamicRoutingDataSource dynamicRoutingDataSource ;

    public static ThreadLocal getThreadLocal() {
        return threadLocal;
    }

    /**
     * 将当前数据源入栈
     * */
    public abstract void push(ProceedingJoinPoint proceedingJoinPoint);

    /**
     * 将动态数据源出栈
     * */
    public abstract void poll();
}
