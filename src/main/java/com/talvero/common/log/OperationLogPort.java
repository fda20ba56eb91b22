/*
 * Single-method sink that an OperationLog is handed to for recording.
 */
package com.talvero.common.log;

public interface OperationLogPort {
    void record(OperationLog operationLog);
}
