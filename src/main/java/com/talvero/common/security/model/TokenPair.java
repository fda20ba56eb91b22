/*
 * Carries the token type, access token, refresh token and the access token's remaining lifetime in
 * seconds, returned after a successful login; bearer() fixes the type to "Bearer".
 */
package com.talvero.common.security.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 登录成功返回的令牌对。
 *
 * @param tokenType Authorization scheme
 * @param accessToken 访问凭证
 * @param refreshToken 刷新凭证
 * @param expiresIn 访问凭证的剩余有效期，单位秒
 */
@Schema(description = "登录令牌")
public record TokenPair(@Schema(description = "令牌类型", example = "Bearer") String tokenType,
                        @Schema(description = "访问令牌") String accessToken,
                        @Schema(description = "刷新令牌") String refreshToken,
                        @Schema(description = "访问令牌剩余有效期，单位秒") long expiresIn) {
    public static TokenPair bearer(String accessToken, String refreshToken, long expiresIn) {
        return new TokenPair("Bearer", accessToken, refreshToken, expiresIn);
    }

    @Override
    public String toString() {
        // Replaces the record's generated toString, which would print both tokens, so logging a
        // pair shows only the type and lifetime.
        return "TokenPair[tokenType=" + tokenType + ", expiresIn=" + expiresIn + ", credentials=REDACTED]";
    }
}
