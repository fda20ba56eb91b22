/*
 * Supplies a UTC system clock to the security module unless the context already defines a Clock
 * bean.
 */
package com.talvero.common.security.config;

import java.time.Clock;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 会话核心配置。
 */
@Configuration(proxyBeanMethods = false)
public class SessionConfig {

    /**
     * 安全模块使用的 UTC 时钟；已存在 Clock Bean 时不创建。
     */
    @Bean
    @ConditionalOnMissingBean
    public Clock securityClock() {
        // Reads the current instant from the system clock, in the UTC zone.
        return Clock.systemUTC();
    }
}
