/*
 * Runs the example app against its own H2 config database, filled the same way, to check the
 * refresh side. It verifies that the refresh job is scheduled with a per-minute cron. It also
 * checks that execute adds rows new to the table and drops entries whose rows are gone while
 * keeping jdbcdatasource, and that a failing query leaves the registered set as it was.
 */
package cn.gartavik.dynamicdatasource.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gartavik.dynamicdatasource.job.JdbcDynamicFlushDataSourceJob;
import cn.gartavik.dynamicdatasource.service.JdbcDynamicDataSourceService;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

/**
 * 按表的变化刷新数据源:每分钟的任务已注册,新增的行被加入,删除的 ds- 行被移除
 * */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "spring.datasource.dynamic.datasource.jdbcdatasource.url=" + FlushDataSourceTest.CONFIG_URL,
        "spring.datasource.dynamic.datasource.jdbcdatasource.driver-class-name=org.h2.Driver",
        "spring.datasource.dynamic.datasource.jdbcdatasource.username=sa",
        "spring.datasource.dynamic.datasource.jdbcdatasource.password="})
class FlushDataSourceTest {
    // Its own database name, flush, keeps these table edits apart from the config database used by
    // ExampleApplicationTest.
    static final String CONFIG_URL = "jdbc:h2:mem:flush;MODE=MySQL;DB_CLOSE_DELAY=-1";

    @Autowired
    private JdbcDynamicDataSourceService jdbcDynamicDataSourceService;

    @Autowired
    private DynamicRoutingDataSource dynamicRoutingDataSource;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeAll
    static void fillConfig(){
        ExampleApplicationTest.fill(CONFIG_URL);
    }

    @Test
    void jobIsScheduledEveryMinute(@Autowired ScheduledTaskHolder scheduledTaskHolder){
        assertTrue(scheduledTaskHolder.getScheduledTasks().stream().anyMatch(scheduled ->
                scheduled.getTask() instanceof CronTask cron && cron.getExpression().equals("0 */1 * * * *")
                        && ((ScheduledMethodRunnable) cron.getRunnable()).getTarget() instanceof JdbcDynamicFlushDataSourceJob));
    }

    @Test
    void executeAddsNewRowsAndRemovesDeletedOnes(){
        // Net change in the table: ds-c added and ds-b removed, so one execute call must reflect
        // both.
        ExampleApplicationTest.insert(jdbcTemplate, "ds-c");
        jdbcTemplate.update("delete from datasource_properties where `key` = ?", "ds-b");
        jdbcDynamicDataSourceService.execute();
        Set<String> names = dynamicRoutingDataSource.getDataSources().keySet();
        assertTrue(names.containsAll(List.of("jdbcdatasource", "ds-a", "ds-c")));
        assertFalse(names.contains("ds-b"));

        jdbcTemplate.update("delete from datasource_properties");
        jdbcDynamicDataSourceService.execute();
        // names is not fetched again here, so the check relies on it being a view of the routing
        // data source's map; after the table is emptied, only jdbcdatasource from the properties
        // is left.
        assertEquals(Set.of("jdbcdatasource"), Set.copyOf(names));
    }

    @Test
    void executeKeepsTheDataSourcesWhenTheQueryFails(){
        Set<String> before = Set.copyOf(dynamicRoutingDataSource.getDataSources().keySet());
        // Renaming the table makes the refresh query fail; the finally block renames it back so
        // the table is restored whatever execute does.
        jdbcTemplate.execute("alter table datasource_properties rename to datasource_properties_off");
        try {
            jdbcDynamicDataSourceService.execute();
        }finally {
            jdbcTemplate.execute("alter table datasource_properties_off rename to datasource_properties");
        }
        // The keys must match the snapshot exactly, so a failed read neither adds nor drops an
        // entry, and execute must return normally to reach this check.
        assertEquals(before, Set.copyOf(dynamicRoutingDataSource.getDataSources().keySet()));
    }
}
