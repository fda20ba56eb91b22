/*
 * Starts the Spring Boot application. It imports SchemaConfig.Bootstrap and turns on scheduled
 * tasks and method-level security annotations for the whole context.
 */
package com.talvero;

import com.talvero.common.mybatis.SchemaConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * 服务启动类。
 */
@SpringBootApplication
@Import(SchemaConfig.Bootstrap.class)
@EnableScheduling
@EnableMethodSecurity
public class TalveroApplication {

    public static void main(String[] args) {
        SpringApplication.run(TalveroApplication.class, args);
    }
}
