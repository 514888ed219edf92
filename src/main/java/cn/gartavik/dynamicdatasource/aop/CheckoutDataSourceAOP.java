/*
 * Runs every call to a method annotated with JdbcDS or with the dynamic-datasource library's DS
 * annotation through one sequence on the injected AbstractCheckoutDataSource: push with the join
 * point, proceed with the target, then poll. The two advices differ only in their pointcut and log
 * text. Because poll sits in finally, each pass through an advice ends with exactly one poll, even
 * when push or the target throws.
 */
package cn.gartavik.dynamicdatasource.aop;

import cn.gartavik.dynamicdatasource.service.AbstractCheckoutDataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 切换从数据库获取的动态数据源
 * */
@Component
@Aspect
public class CheckoutDataSourceAOP {
    private static final Logger log = LoggerFactory.getLogger(CheckoutDataSourceAOP.class);
    /**
     * Strategy shared by both advices; the config registers a JdbcCheckoutDataSource bean of this
     * type.
     */
    @Autowired
    private AbstractCheckoutDataSource checkoutDataSource;

    /**
     *拦截注解有JdbcDS注解的方法
     * */
    @Pointcut("@annotation(cn.gartavik.dynamicdatasource.annotation.JdbcDS) && args(..)")
    public void checkoutDSPointcut(){

    }

    @Around("checkoutDSPointcut()")
    public Object process(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Any Throwable from the call is logged and thrown on to the caller.
        Object proceed = null;
        try {
            checkoutDataSource.push(proceedingJoinPoint);
            proceed= proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            log.error("切换JDBC数据源 aop 过程异常",throwable);
            throwable.printStackTrace();
            throw throwable;
        }finally {
            // With nested annotated calls the inner poll runs before the outer one, in reverse
            // order of the pushes.
            checkoutDataSource.poll();
        }
        return proceed;
    }

    /**
     * 拦截注解有DS注解的方法
     * */
    @Pointcut("@annotation(com.baomidou.dynamic.datasource.annotation.DS) && args(..)")
    public void checkoutDSPointcut2(){

    }

    @Around("checkoutDSPointcut2()")
    public Object process2(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Object proceed = null;
        try {
            checkoutDataSource.push(proceedingJoinPoint);
            proceed= proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            log.error("切换JDBC(DS)数据源 aop 过程异常",throwable);
            throwable.printStackTrace();
            throw throwable;
        }finally {
            checkoutDataSource.poll();
        }
        return proceed;
    }
}
