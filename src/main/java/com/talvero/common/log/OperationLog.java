/*
 * Immutable record of one audited operation: which module and action, who did it, where the
 * request came from (URL, method, IP, location, client), its outcome status or error message, how
 * long it took, and when it was created.
 */
package com.talvero.common.log;

import com.talvero.common.enums.ActionTypeEnum;
import com.talvero.common.enums.LogModuleEnum;

import java.time.LocalDateTime;

public record OperationLog(
        LogModuleEnum module,
        ActionTypeEnum actionType,
        String title,
        String content,
        String userId,
        String operatorName,
        String requestUrl,
        String requestMethod,
        String ipAddress,
        String province,
        String city,
        String device,
        String os,
        String browser,
        Integer status,
        String errorMsg,
        Integer executionTime,
        LocalDateTime createAt
) {
}
