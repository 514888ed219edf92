/*
 * Extends the JDBC provider to reuse its executeStmt, opening its own connection with the settings
 * of the config's jdbcdatasource entry. execute, run by the scheduled job, compares those rows
 * with the routing data source's current map, and the library's createDataSourceMap builds the new
 * pools. Each successful read is cached in dataSourcePropertiesMap, which
 * getDataSourcePropertyByKey serves and fills on first use.
 */
package cn.gartavik.dynamicdatasource.service;

import cn.gartavik.dynamicdatasource.config.JdbcDynamicDataSourceConfig;
import cn.gartavik.dynamicdatasource.provider.JdbcDataSourceProvider;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DataSourceProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;

/**
 * 从数据库获取JDBC数据源配置，并刷新动态数据源
 * 以 key（数据源的name）对比当前数据源：带前缀且已不在配置中的删除，配置中新出现的创建后加入动态数据源，
 * 后续才能通过 name 切换数据源
 * */
public class JdbcDynamicDataSourceService extends JdbcDataSourceProvider {
    private static final Logger log = LoggerFactory.getLogger(JdbcDynamicDataSourceService.class);


    @Autowired
    @Lazy
    private DynamicRoutingDataSource dynamicRoutingDataSource;

    private final JdbcDynamicDataSourceConfig jdbcDynamicDataSourceConfig;

    /**
     * Only keys with this prefix are ever removed: a configured master stays when absent from the
     * table, ds-orders is dropped once its row is gone, and a row keyed reports is added but never
     * removed.
     */
    private static final String JdbcDataSourcePrefix="ds-";


    private Map<String, DataSourceProperty> dataSourcePropertiesMap;

    /**
     * Here the routing data source is passed in; table reads still use the config's jdbcdatasource
     * settings, not these arguments.
     */
    public JdbcDynamicDataSourceService(String url, String username, String password,
                                        DynamicRoutingDataSource dynamicRoutingDataSource,
                                        JdbcDynamicDataSourceConfig jdbcDynamicDataSourceConfig) {
        super(url, username, password);
        this.dynamicRoutingDataSource = dynamicRoutingDataSource;
        this.jdbcDynamicDataSourceConfig = jdbcDynamicDataSourceConfig;
    }

    /**
     * Needs the config's jdbcdatasource entry already set, since all five connection settings come
     * from it.
     */
    public JdbcDynamicDataSourceService(JdbcDynamicDataSourceConfig jdbcDynamicDataSourceConfig) {
        super(
                jdbcDynamicDataSourceConfig.getDataSourceProperty().getDriverClassName(),
                jdbcDynamicDataSourceConfig.getDataSourceProperty().getUrl(),
                jdbcDynamicDataSourceConfig.getDataSourceProperty().getUsername(),
                jdbcDynamicDataSourceConfig.getDataSourceProperty().getPassword(),
                jdbcDynamicDataSourceConfig.getDataSourceProperty().getSchema()
        );

        this.jdbcDynamicDataSourceConfig = jdbcDynamicDataSourceConfig;
    }

    /**
     * 轮询执行刷新动态数据源
     * */
    public void execute(){
        log.debug("开始执行刷新jdbc数据源");
        Map<String, DataSource> currentDataSources = this.dynamicRoutingDataSource.getDataSources();
        Map<String, DataSourceProperty> dataSourceProperties = listJdbcDataSourceProperties();
        // A failed query gives null: the current data sources are kept until the next run.
        if(dataSourceProperties == null){
            return;
        }
        Map<String, DataSourceProperty> needAddDataSource = new LinkedHashMap<>();
        for (String key:currentDataSources.keySet()){
            if(key.startsWith(JdbcDataSourcePrefix) && !dataSourceProperties.containsKey(key)){
                dynamicRoutingDataSource.removeDataSource(key);
            }
        }
        for (String key:dataSourceProperties.keySet()){
            // Existing keys are skipped, so changing the url of a row already loaded does not
            // rebuild its data source.
            if(!currentDataSources.containsKey(key)){
                needAddDataSource.put(key,dataSourceProperties.get(key));
            }
        }
        //需要添加的新的数据源
        if(needAddDataSource.size() > 0){
            // The base class builds one DataSource per property; the LinkedHashMap keeps table
            // order for adding.
            Map<String, DataSource> dataSourceMap = createDataSourceMap(needAddDataSource);
            for(Map.Entry<String, DataSource> dataSourceEntry:dataSourceMap.entrySet()){
                dynamicRoutingDataSource.addDataSource(dataSourceEntry.getKey(),dataSourceEntry.getValue());
            }
        }

        log.debug("执行完毕刷新jdbc数据源");
    }

    /**
     * 从数据库获取JDBC数据源配置
     * */
    private Map<String, DataSourceProperty> listJdbcDataSourceProperties(){
        Connection conn = null;
        Statement stmt = null;
        try {
            // 注册 JDBC 驱动
            if(!StringUtils.isEmpty(this.jdbcDynamicDataSourceConfig.getDataSourceProperty().getDriverClassName())){
                Class.forName(this.jdbcDynamicDataSourceConfig.getDataSourceProperty().getDriverClassName());
                log.debug("成功加载数据库驱动程序");
            }
            // 打开链接
            conn = DriverManager.getConnection(
                    this.jdbcDynamicDataSourceConfig.getDataSourceProperty().getUrl(),
                    this.jdbcDynamicDataSourceConfig.getDataSourceProperty().getUsername(),
                    this.jdbcDynamicDataSourceConfig.getDataSourceProperty().getPassword());
            log.debug("成功获取数据库连接");
            // 执行查询
            stmt =  conn.createStatement();
            // The cache changes only on success; a failed read keeps the previous map.
            this.dataSourcePropertiesMap = executeStmt(stmt);
            return this.dataSourcePropertiesMap;
        }catch(Exception e){
            // Any failure, including a missing driver class, is printed and ends in the null
            // return below.
            e.printStackTrace();
        }finally{
            // 关闭数据库连接和执行语句接口
            JdbcUtils.closeConnection(conn);
            // JdbcUtils close methods ignore null, so a failure before connecting needs no special
            // case.
            JdbcUtils.closeStatement(stmt);
        }
        return null;
    }

    public DataSourceProperty getDataSourcePropertyByKey(String key){
        // First call loads from the table; later calls use the map from the last successful read,
        // which the scheduled execute keeps refreshing.
        if(dataSourcePropertiesMap == null){
            listJdbcDataSourceProperties();
        }
        return dataSourcePropertiesMap.get(key);
    }
}
