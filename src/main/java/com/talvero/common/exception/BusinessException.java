/*
 * Unchecked exception for business rule failures. It carries either a plain message or a
 * ResultCode whose message it adopts.
 */
package com.talvero.common.exception;

import cn.hutool.core.util.StrUtil;
import com.talvero.common.result.ResultCode;

import lombok.Getter;

/**
 * 业务异常
 */
@Getter
public class BusinessException extends RuntimeException {

    /**
     * Set only by the ResultCode constructor, and null after the message-only ones.
     */
    private ResultCode resultCode;

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    // {} placeholders, as hutool StrUtil.format.
    public BusinessException(String template, Object... args) {
        super(StrUtil.format(template, args));
    }

    public BusinessException(ResultCode resultCode) {
        super(resultCode.getMessage());
        this.resultCode = resultCode;
    }
}
