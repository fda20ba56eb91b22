/*
 * Provides one BCrypt password encoder bean.
 */
package com.talvero.common.security.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 密码编码器配置。
 */
@Configuration
public class PasswordEncoderConfig {

    /** 用户密码编码器（BCrypt）。 */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // Uses BCrypt's default cost of 10, and each encoded hash carries its own random salt.
        return new BCryptPasswordEncoder();
    }
}
