/*
 * Registers a CustomizeFKInterceptor bean, built with its no-argument constructor, so Spring can
 * supply it wherever that type is needed.
 */
package cn.gartavik.dynamicdatasource.interceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 加载Mybatis自定义智能外键拦截器配置
 * */
@Configuration
public class MybatisCustomizeInterceptorConfig {
    @Bean
    public CustomizeFKInterceptor customizeFKInterceptor(){
        return new CustomizeFKInterceptor();
    }
}
