/*
 * Reads data source definitions from the table datasource_properties and turns each row into a
 * DataSourceProperty keyed by its key column. The library base class calls executeStmt on a
 * statement it opens, and JdbcDynamicDataSourceService also calls it on its own statement.
 */
package cn.gartavik.dynamicdatasource.provider;

import com.baomidou.dynamic.datasource.provider.AbstractJdbcDataSourceProvider;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DataSourceProperty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC 动态数据源的 提供类
 * */
public class JdbcDataSourceProvider extends AbstractJdbcDataSourceProvider {
    private static final Logger log = LoggerFactory.getLogger(JdbcDataSourceProvider.class);
    /**
     * Optional schema; null leaves the table name unqualified, as with the three-argument
     * constructor.
     */
    private final String Schema;
    private static final String DataSourcePropertyTableName = "datasource_properties";

    public JdbcDataSourceProvider(String url, String username, String password) {
        super(url, username, password);
        this.Schema = null;
    }

    public JdbcDataSourceProvider(String driverClassName, String url, String username, String password,String schema) {
        super(driverClassName, url, username, password);
        this.Schema = schema;
    }

    @Override
    protected Map<String, DataSourceProperty> executeStmt(Statement statement) throws SQLException {
        // With Schema cfg the query is select * from cfg.datasource_properties; with null it is
        // select * from datasource_properties.
        ResultSet resultSet = statement.executeQuery(String.format("select * from %s%s", (this.Schema == null ? "" : this.Schema + "."),DataSourcePropertyTableName));
        // isBeforeFirst is false when the result set has no rows, so an empty table returns an
        // empty map.
        Map<String,DataSourceProperty> dataSourcePropertiesMap= new HashMap<>();
        if(resultSet != null && resultSet.isBeforeFirst()){
            // Columns are read by name; a key seen twice overwrites the earlier row, so the last
            // row read wins.
            while(!resultSet.isAfterLast() && resultSet.next()){
                DataSourceProperty property = new DataSourceProperty();
                property.setUrl(resultSet.getString("url"));
                property.setDriverClassName(resultSet.getString("driver_class_name"));
                property.setUsername(resultSet.getString("username"));
                property.setPassword(resultSet.getString("password"));
                property.setSchema(resultSet.getString("schema"));
                String key = resultSet.getString("key");
                dataSourcePropertiesMap.put(key,property);
            }
            return dataSourcePropertiesMap;
        }else{
            // An empty map rather than null, so execute then removes every data source with the
            // ds- prefix.
            log.warn("JDBC数据源为空");
            return dataSourcePropertiesMap;
        }
    }
}
