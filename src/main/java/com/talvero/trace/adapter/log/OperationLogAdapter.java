/*
 * Records each operation log raised through the common OperationLogPort by converting it into a
 * UserAction entity and saving it with UserActionService, both injected through the generated
 * constructor.
 */
package com.talvero.trace.adapter.log;

import com.talvero.common.log.OperationLog;
import com.talvero.common.log.OperationLogPort;
import com.talvero.trace.converter.UserActionConverter;
import com.talvero.trace.model.entity.UserAction;
import com.talvero.trace.service.UserActionService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 操作日志适配器
 * <p>
 * 实现 common 模块定义的 OperationLogPort 接口
 * </p>
 */
@RequiredArgsConstructor
@Component
public class OperationLogAdapter implements OperationLogPort {

    private final UserActionService userActionService;

    private final UserActionConverter logConverter;

    @Override
    public void record(OperationLog operationLog) {
        // Conversion comes first so the service only receives the persistence entity.
        UserAction entity = logConverter.toEntity(operationLog);
        userActionService.save(entity);
    }

}
