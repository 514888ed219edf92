/*
 * Builds the config table inside a separate schema, cfg, on a bare H2 connection and then switches
 * the session back to public. It checks that a provider given schema cfg still finds the table and
 * maps the empty table to an empty map.
 */
package cn.gartavik.dynamicdatasource.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 指定 schema 时读取 schema.datasource_properties,空表得到空的 map
 * */
class JdbcDataSourceProviderTest {

    @Test
    void readsTheTableInItsSchemaAndAnEmptyTableGivesAnEmptyMap() throws Exception {
        String url = "jdbc:h2:mem:provider;MODE=MySQL";
        // The open connection keeps the in-memory database alive for the whole test.
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("create schema cfg");
            statement.execute("set schema cfg");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("datasource_properties.sql"));
            // Back in public, the table is only found if the provider qualifies it with cfg.
            statement.execute("set schema public");
            JdbcDataSourceProvider provider = new JdbcDataSourceProvider("org.h2.Driver", url, "sa", "", "cfg");
            assertEquals(Map.of(), provider.executeStmt(statement));
        }
    }
}
