/*
 * Unchecked exception for a request rejected by rate limiting. It keeps the ResultCode, exposed
 * through its getter, and uses that code's message.
 */
package com.talvero.common.exception;

import com.talvero.common.result.ResultCode;

import lombok.Getter;

/**
 * 请求超出限流
 */
@Getter
public class RateLimitException extends RuntimeException {

    private final ResultCode resultCode;

    public RateLimitException(ResultCode resultCode) {
        super(resultCode.getMessage());
        this.resultCode = resultCode;
    }
}
