/*
 * A Spring Boot host for the samples. A command line runner prints, for each argument, the
 * database reached after switching to the data source of that name, and then prints the database
 * behind the fixed DS("ds-b") method. ExampleService runs both queries through one shared
 * JdbcTemplate, and the annotations on its methods choose the target for each call.
 */
package cn.gartavik.dynamicdatasource.example;

import cn.gartavik.dynamicdatasource.annotation.JdbcDS;

import com.baomidou.dynamic.datasource.annotation.DS;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例宿主应用:对每个参数(数据源名称)打印其所在的数据库,再打印 DS("ds-b") 方法所在的数据库
 * */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ExampleService exampleService(JdbcTemplate jdbcTemplate){
        return new ExampleService(jdbcTemplate);
    }

    @Bean
    public CommandLineRunner printDatabases(ExampleService exampleService){
        return args -> {
            // Each argument is taken as a data source name; running with "ds-a" prints "ds-a -> "
            // followed by the result of select database() on that source.
            for (String name:args){
                System.out.println(name + " -> " + exampleService.currentDatabase(name));
            }
            System.out.println("@DS(\"ds-b\") -> " + exampleService.databaseOfB());
        };
    }

    /**
     * 在切换后的数据源上查询当前数据库
     * */
    public static class ExampleService {
        private final JdbcTemplate jdbcTemplate;

        public ExampleService(JdbcTemplate jdbcTemplate) {
            this.jdbcTemplate = jdbcTemplate;
        }

        /**
         * JdbcDS takes the name from the first argument, key, which the body itself never reads.
         */
        @JdbcDS
        public String currentDatabase(String key){
            return jdbcTemplate.queryForObject("select database()", String.class);
        }

        @DS("ds-b")
        public String databaseOfB(){
            return jdbcTemplate.queryForObject("select database()", String.class);
        }
    }
}
