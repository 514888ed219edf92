/*
 * Builds the beans that add database-listed data sources to the dynamic-datasource library, active
 * when spring.datasource.dynamic.enabled is true or absent. Everything hinges on a configured data
 * source under the key jdbcdatasource: its settings feed the provider and the service, and without
 * it those beans and the refresh job come back null. jdbcDynamicDataSourceService stores the
 * service in a field that jdbcDynamicFlushDataSourceJob reads, so the job depends on that method
 * running first. The aspect and the checkout strategy are registered in every case.
 */
package cn.gartavik.dynamicdatasource.config;

import cn.gartavik.dynamicdatasource.aop.CheckoutDataSourceAOP;
import cn.gartavik.dynamicdatasource.job.JdbcDynamicFlushDataSourceJob;
import cn.gartavik.dynamicdatasource.provider.JdbcDataSourceProvider;
import cn.gartavik.dynamicdatasource.service.AbstractCheckoutDataSource;
import cn.gartavik.dynamicdatasource.service.JdbcCheckoutDataSource;
import cn.gartavik.dynamicdatasource.service.JdbcDynamicDataSourceService;

import com.baomidou.dynamic.datasource.provider.DynamicDataSourceProvider;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DataSourceProperty;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceCreatorAutoConfiguration;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceHealthCheckConfiguration;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceProperties;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.druid.DruidDynamicDataSourceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 添加JDBC动态数据源的配置
 * */
@Configuration
@EnableConfigurationProperties(value = {DynamicDataSourceProperties.class })
@AutoConfigureBefore(value = DataSourceAutoConfiguration.class, name="com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceAutoConfigure")
@Import({DruidDynamicDataSourceConfiguration.class,
        DynamicDataSourceCreatorAutoConfiguration.class,
        DynamicDataSourceHealthCheckConfiguration.class})
@ConditionalOnProperty(prefix = "spring.datasource.dynamic", name = "enabled", havingValue = "true", matchIfMissing = true)
@AutoConfigureAfter(value = {JdbcDynamicFlushDataSourceJob.class})
@EnableScheduling
public class JdbcDynamicDataSourceConfig {
    private static final Logger log = LoggerFactory.getLogger(JdbcDynamicDataSourceConfig.class);
    private final DynamicDataSourceProperties properties;
    private static final String JdbcDataSourcePropertyKey= "jdbcdatasource";
    private DataSourceProperty dataSourceProperty;
    private JdbcDynamicDataSourceService jdbcDynamicDataSourceService;


    public JdbcDynamicDataSourceConfig(DynamicDataSourceProperties properties) {
        this.properties = properties;
    }

    /**
     * 加载 从配置文件 指定JDBC数据源 的 配置文件的JDBC数据源提供类
     * */
    @Bean
    public DynamicDataSourceProvider jdbcDynamicDataSourceProvider(){
        // Looks up the entry set by properties such as
        // spring.datasource.dynamic.datasource.jdbcdatasource.url and keeps it in the field the
        // service constructor reads back through getDataSourceProperty.
        this.dataSourceProperty = properties.getDatasource().get(JdbcDataSourcePropertyKey);
        if(this.dataSourceProperty != null){
            // The five-argument constructor is used so the configured schema qualifies the table
            // the provider reads.
            return new JdbcDataSourceProvider(
                    this.dataSourceProperty.getDriverClassName(),
                    this.dataSourceProperty.getUrl(),
                    this.dataSourceProperty.getUsername(),
                    this.dataSourceProperty.getPassword(),
                    this.dataSourceProperty.getSchema()
                    );
        }
        return null;
    }

    public DataSourceProperty getDataSourceProperty(){
        return this.dataSourceProperty;
    }

    @Bean
    public JdbcDynamicDataSourceService jdbcDynamicDataSourceService(){
        // Read again here so the service constructor finds the field set even if this method runs
        // before jdbcDynamicDataSourceProvider.
        this.dataSourceProperty = properties.getDatasource().get(JdbcDataSourcePropertyKey);
        if(this.dataSourceProperty != null){
            this.jdbcDynamicDataSourceService = new JdbcDynamicDataSourceService(this);
            return jdbcDynamicDataSourceService;
        }
        return null;
    }

    /**
     * 轮询数据库查询配置的动态数据源任务
     * */
    @Bean
    public JdbcDynamicFlushDataSourceJob jdbcDynamicFlushDataSourceJob(){
        // The field is set only by jdbcDynamicDataSourceService, so no job is made unless that
        // method has already produced a service.
        if(this.jdbcDynamicDataSourceService != null){
            return new JdbcDynamicFlushDataSourceJob(this.jdbcDynamicDataSourceService);
        }
        return null;
    }


    // Configured data sources win; a key not found there, such as a table row key ds-a, is looked
    // up in the rows the service loaded from the table.
    public DataSourceProperty getDataSourcePropertyByKey(String key){
        DataSourceProperty dataSourceProperty = properties.getDatasource().get(key);
        if(dataSourceProperty != null){
            return dataSourceProperty;
        }else{
            return this.jdbcDynamicDataSourceService.getDataSourcePropertyByKey(key);
        }
    }

    /**
     * 加载 切换 从数据库获取的动态数据源 aop
     * */
    @Bean
    public CheckoutDataSourceAOP checkoutDataSourceAOP(){
        // Its checkoutDataSource field is filled by autowiring after construction, from the
        // strategy bean below.
        return new CheckoutDataSourceAOP();
    }

    /**
     * 加载 切换数据源 的实现,供 aop 注入
     * */
    @Bean
    public AbstractCheckoutDataSource jdbcCheckoutDataSource(){
        // The push and poll strategy that the aspect's autowired field expects.
        return new JdbcCheckoutDataSource();
    }
}
