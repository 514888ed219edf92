/*
 * Picks a data source name for an intercepted call and pushes it onto two per-thread stacks: the
 * threadLocal one from the parent class and the library's context holder. A push before the call
 * must therefore be paired with a poll after it.
 */
package cn.gartavik.dynamicdatasource.service;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import java.util.Stack;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按数据源名称切换数据源:方法注解有DS时取其值,否则(JdbcDS)取调用的第一个参数
 * */
public class JdbcCheckoutDataSource extends AbstractCheckoutDataSource {
    private static final Logger log = LoggerFactory.getLogger(JdbcCheckoutDataSource.class);

    @Override
    public void push(ProceedingJoinPoint proceedingJoinPoint) {
        DS ds = ((MethodSignature) proceedingJoinPoint.getSignature()).getMethod().getAnnotation(DS.class);
        // A DS annotation wins; otherwise the first argument is used, so currentDatabase("ds-a")
        // switches to "ds-a". String.valueOf turns a null argument into the text "null".
        String name = ds != null ? ds.value() : String.valueOf(proceedingJoinPoint.getArgs()[0]);
        if(threadLocal.get() == null){
            // The stack is created lazily, once per thread, the first time that thread pushes.
            threadLocal.set(new Stack<String>());
        }
        threadLocal.get().push(name);
        // The library's own stack decides which data source the routed connection uses.
        DynamicDataSourceContextHolder.push(name);
        log.debug("切换数据源 {}", name);
    }

    @Override
    public void poll() {
        // Both stacks are popped together so that nested switches unwind in reverse order.
        threadLocal.get().pop();
        DynamicDataSourceContextHolder.poll();
    }
}
