/*
 * Triggers a refresh of the database-listed data sources on a fixed schedule by delegating to the
 * service's execute method.
 */
package cn.gartavik.dynamicdatasource.job;

import cn.gartavik.dynamicdatasource.service.JdbcDynamicDataSourceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 轮询执行刷新动态JDBC数据源
 * */
public class JdbcDynamicFlushDataSourceJob{
    private static final Logger log = LoggerFactory.getLogger(JdbcDynamicFlushDataSourceJob.class);
    private JdbcDynamicDataSourceService jdbcDynamicDataSourceService;

    @Autowired
    public JdbcDynamicFlushDataSourceJob(JdbcDynamicDataSourceService jdbcDynamicDataSourceService){
        this.jdbcDynamicDataSourceService = jdbcDynamicDataSourceService;
    }

    /**
     * Spring cron with seconds first: second 0 of every minute, e.g. 10:05:00 then 10:06:00; runs
     * only with scheduling enabled.
     */
    @Scheduled(cron = "0 */1 * * * *")
    private void execute(){
        this.jdbcDynamicDataSourceService.execute();
    }
}
