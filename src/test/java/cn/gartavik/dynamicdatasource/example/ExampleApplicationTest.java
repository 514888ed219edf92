/*
 * Boots the example app against an H2 config database in MySQL mode, with the jdbcdatasource
 * properties pointing at it. A BeforeAll step first creates the datasource_properties table and
 * stores rows for ds-a and ds-b. The tests then check four things: JdbcDS and DS calls land on the
 * named in-memory database; the context holder is empty afterwards even when the method throws;
 * looked-up properties come from the table or from the properties; and the interceptor is
 * registered with MyBatis.
 */
package cn.gartavik.dynamicdatasource.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gartavik.dynamicdatasource.annotation.JdbcDS;
import cn.gartavik.dynamicdatasource.config.JdbcDynamicDataSourceConfig;
import cn.gartavik.dynamicdatasource.interceptor.CustomizeFKInterceptor;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 启动示例应用,从表中加载 ds-a、ds-b 后按名称切换数据源
 * */
@SpringBootTest(classes = {ExampleApplication.class, ExampleApplicationTest.FailingService.class}, properties = {
        "spring.datasource.dynamic.datasource.jdbcdatasource.url=" + ExampleApplicationTest.CONFIG_URL,
        "spring.datasource.dynamic.datasource.jdbcdatasource.driver-class-name=org.h2.Driver",
        "spring.datasource.dynamic.datasource.jdbcdatasource.username=sa",
        "spring.datasource.dynamic.datasource.jdbcdatasource.password="})
class ExampleApplicationTest {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the populating connections close,
    // so the rows written by fill are still there later. The same URL feeds both the properties
    // and fill.
    static final String CONFIG_URL = "jdbc:h2:mem:config;MODE=MySQL;DB_CLOSE_DELAY=-1";

    @Autowired
    private ExampleApplication.ExampleService exampleService;

    @Autowired
    private JdbcDynamicDataSourceConfig jdbcDynamicDataSourceConfig;

    @BeforeAll
    static void fillConfig(){
        // The table and its rows have to exist before the data sources are read from it.
        fill(CONFIG_URL);
    }

    /**
     * 启动前按 datasource_properties.sql 建表,并写入 ds-a、ds-b 两行
     * */
    static void fill(String configUrl){
        DriverManagerDataSource config = new DriverManagerDataSource(configUrl, "sa", "");
        new ResourceDatabasePopulator(new ClassPathResource("datasource_properties.sql")).execute(config);
        insert(new JdbcTemplate(config), "ds-a");
        insert(new JdbcTemplate(config), "ds-b");
    }

    /**
     * 写入一行,指向以 key 命名的 H2 内存库
     * */
    static void insert(JdbcTemplate config, String key){
        // Each row points at an in-memory database named after its key; ds-a gives
        // jdbc:h2:mem:ds-a, with the H2 driver, user sa and an empty password.
        config.update("insert into datasource_properties(`key`, url, driver_class_name, username, password) values (?, ?, ?, ?, ?)",
                key, "jdbc:h2:mem:" + key, "org.h2.Driver", "sa", "");
    }

    @Test
    void jdbcDSSwitchesToTheNamedDataSourceAndBack(){
        // The expected database name is the key in upper case, so ds-a reads back as DS-A.
        assertEquals("DS-A", exampleService.currentDatabase("ds-a"));
        assertEquals("DS-B", exampleService.currentDatabase("ds-b"));
        // A null peek shows that every push was matched by a poll, leaving no name on this thread.
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    /**
     * 抛出异常的 JdbcDS、DS 方法
     * */
    static class FailingService {
        @JdbcDS
        public int failing(String key){
            throw new IllegalStateException(key);
        }

        @DS("ds-b")
        public int failingOfB(){
            throw new IllegalStateException("ds-b");
        }
    }

    @Test
    void exceptionsReachTheCaller(@Autowired FailingService failingService){
        // The exception reaches the caller unchanged, and the following null peek shows the switch
        // was still undone.
        assertThrows(IllegalStateException.class, () -> failingService.failing("ds-a"));
        assertThrows(IllegalStateException.class, failingService::failingOfB);
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    @Test
    void dsSwitchesToItsValue(){
        assertEquals("DS-B", exampleService.databaseOfB());
    }

    @Test
    void lookUpReadsTheTableAtStartAndPrefersTheFile(){
        assertEquals("jdbc:h2:mem:ds-a", jdbcDynamicDataSourceConfig.getDataSourcePropertyByKey("ds-a").getUrl());
        // jdbcdatasource is defined by the spring properties rather than the table, so its URL is
        // CONFIG_URL.
        assertEquals(CONFIG_URL, jdbcDynamicDataSourceConfig.getDataSourcePropertyByKey("jdbcdatasource").getUrl());
    }

    @Test
    void interceptorIsInTheSqlSessionFactory(@Autowired SqlSessionFactory sqlSessionFactory){
        assertTrue(sqlSessionFactory.getConfiguration().getInterceptors().stream()
                .anyMatch(interceptor -> interceptor instanceof CustomizeFKInterceptor));
    }
}
