/*
 * Business result codes, each pairing a code string with a user-facing message that exceptions
 * adopt as their own.
 */
package com.talvero.common.result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务结果码
 */
@Getter
@AllArgsConstructor
public enum ResultCode {

    REFRESH_TOKEN_INVALID("A0232", "刷新令牌无效或已过期"),
    UPLOAD_FILE_EXCEPTION("A0700", "文件上传失败"),
    DELETE_FILE_EXCEPTION("A0710", "文件删除失败"),
    REQUEST_CONCURRENCY_LIMIT_EXCEEDED("A0502", "请求过于频繁，请稍后再试");

    private final String code;

    private final String message;
}
