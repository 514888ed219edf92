/*
 * Hooks into MyBatis executor updates, which carry inserts, updates and deletes, and passes every
 * call on unchanged, so the mapped statement and its parameter reach the next interceptor or the
 * executor exactly as given.
 */
package cn.gartavik.dynamicdatasource.interceptor;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis自定义智能外键拦截器,拦截 Executor.update(插入/更新/删除),
 * 目前不改动语句,直接交给下一个拦截器执行
 * */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})})
public class CustomizeFKInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(CustomizeFKInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // proceed runs the rest of the chain, and its result is returned as it is.
        return invocation.proceed();
    }
}
