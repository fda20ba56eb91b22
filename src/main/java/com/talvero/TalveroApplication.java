package com.talvero;

import com.talvero.common.mybatis.SchemaConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * 服务启动类。
 */
@SpringBootApplication
@Import(SchemaConfig.Bootstrap.class)
public class TalveroApplication {

    public static void main(String[] args) {
        SpringApplication.run(TalveroApplication.class, args);
    }
}
