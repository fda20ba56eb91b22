/*
 * Signals a rejected token with a ResultCode such as REFRESH_TOKEN_INVALID, taking its message
 * from that code.
 */
package com.talvero.common.exception;

import com.talvero.common.result.ResultCode;

import lombok.Getter;

/**
 * 令牌无效；不继承 AuthenticationException，避免被认证异常分支捕获
 */
@Getter
public class TokenInvalidException extends RuntimeException {

    private final ResultCode resultCode;

    public TokenInvalidException(ResultCode resultCode) {
        super(resultCode.getMessage());
        this.resultCode = resultCode;
    }
}
