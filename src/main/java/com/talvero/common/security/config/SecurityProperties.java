/*
 * Binds the security configuration and validates it at binding time, so a bad value stops startup.
 * Validation cascades into TokenConfig through @Valid, whose two boolean getters check rules that
 * span several fields.
 */
package com.talvero.common.security.config;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * 安全配置属性。
 */
@Data
@Validated
@Component
@ConfigurationProperties(prefix = "security")
public class SecurityProperties {

    /**
     * 令牌认证配置，结构见 {@code TokenConfig}。
     */
    @Valid
    @NotNull
    private TokenConfig token = new TokenConfig();

    /**
     * 无需登录即可访问的 URL 白名单。
     */
    @NotEmpty
    private String[] permitAllUrls;

    /**
     * Defaults are JWT tokens with 2-hour access and 7-day refresh lifetimes. No JwtConfig is set
     * by default, so the signing-key check fails unless a key is configured or redis-token is
     * chosen.
     */
    @Data
    public static class TokenConfig {

        /**
         * 令牌类型：jwt 或 redis-token。
         */
        @NotNull
        @Pattern(regexp = "jwt|redis-token",
                 message = "令牌类型只能是 jwt 或 redis-token")
        private String type = "jwt";
        /**
         * 访问令牌有效时长。
         */
        @NotNull
        private Duration accessTokenTimeToLive = Duration.ofHours(2);
        /**
         * 刷新令牌有效时长。
         */
        @NotNull
        private Duration refreshTokenTimeToLive = Duration.ofDays(7);
        /**
         * 是否允许多设备同时登录。
         */
        private boolean allowMultiLogin = true;
        /**
         * JWT 相关配置。
         */
        private JwtConfig jwt;

        /** 令牌有效期是正整数秒，并保证访问 TTL ≤ 刷新 TTL，否则启动即失败。 */
        @AssertTrue(message = "令牌有效期须为正整数秒，且访问令牌有效期不能超过刷新令牌有效期")
        public boolean isLifetimeValid() {
            // Examples: PT2H with P7D passes; PT1.5S is rejected for its fraction of a second;
            // zero or negative durations fail the toSeconds test; P8D access with P7D refresh
            // fails.
            return accessTokenTimeToLive != null && refreshTokenTimeToLive != null
                    && accessTokenTimeToLive.getNano() == 0 && refreshTokenTimeToLive.getNano() == 0
                    && accessTokenTimeToLive.toSeconds() > 0 && refreshTokenTimeToLive.toSeconds() > 0
                    && accessTokenTimeToLive.compareTo(refreshTokenTimeToLive) <= 0;
        }

        /** JWT 模式下签名密钥须至少 32 字节（UTF-8）。 */
        @AssertTrue(message = "JWT 模式须配置至少 32 字节的 UTF-8 签名密钥")
        public boolean isSigningKeyValid() {
            // Redis-token mode skips this check. The length counts UTF-8 bytes, so 32 ASCII
            // characters pass, as do 11 characters of three bytes each.
            return !"jwt".equals(type)
                    || jwt != null && jwt.secretKey != null
                    && jwt.secretKey.getBytes(StandardCharsets.UTF_8).length >= 32;
        }
    }

    @Data
    public static class JwtConfig {

        /** JWT 签名密钥。 */
        private String secretKey;
    }
}
