/*
 * Maps the shared OperationLog onto a new UserAction entity field by field, copying each value as
 * is with no defaulting, trimming or validation.
 */
package com.talvero.trace.converter;

import com.talvero.common.log.OperationLog;
import com.talvero.trace.model.entity.UserAction;

import org.springframework.stereotype.Component;

/**
 * UserActionConverter 实现
 */
@Component
public class UserActionConverterImpl implements UserActionConverter {

    @Override
    public UserAction toEntity(OperationLog operationLog) {
        // A null log yields null rather than an empty entity, so the caller receives null and must
        // cope with it.
        if (operationLog == null) {
            return null;
        }

        UserAction userAction = new UserAction();

        // Each accessor such as module() feeds the setter of the same name, so a field added to
        // OperationLog stays unset on the entity until it is copied here.
        userAction.setModule(operationLog.module());
        userAction.setActionType(operationLog.actionType());
        userAction.setTitle(operationLog.title());
        userAction.setContent(operationLog.content());
        userAction.setUserId(operationLog.userId());
        userAction.setOperatorName(operationLog.operatorName());
        userAction.setRequestUrl(operationLog.requestUrl());
        userAction.setRequestMethod(operationLog.requestMethod());
        userAction.setIpAddress(operationLog.ipAddress());
        userAction.setProvince(operationLog.province());
        userAction.setCity(operationLog.city());
        userAction.setDevice(operationLog.device());
        userAction.setOs(operationLog.os());
        userAction.setBrowser(operationLog.browser());
        userAction.setStatus(operationLog.status());
        userAction.setErrorMsg(operationLog.errorMsg());
        userAction.setExecutionTime(operationLog.executionTime());
        // The creation time is taken from the log itself, not stamped when the entity is built.
        userAction.setCreateAt(operationLog.createAt());

        return userAction;
    }

}
