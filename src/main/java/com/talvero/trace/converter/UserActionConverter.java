/*
 * Declares the one conversion from a captured OperationLog into a UserAction entity.
 */
package com.talvero.trace.converter;

import com.talvero.common.log.OperationLog;
import com.talvero.trace.model.entity.UserAction;

/**
 * 操作日志转用户行为实体
 */
public interface UserActionConverter {

    UserAction toEntity(OperationLog operationLog);

}
