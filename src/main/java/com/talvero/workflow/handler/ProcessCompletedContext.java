package com.talvero.workflow.handler;

/**
 * Completed process context passed to business handlers.
 *
 * @param processInstanceId completed process instance id
 * @param processDefinitionKey completed process definition key
 * @param businessKey process business key
 * @param startUserId initiator id
 */
public record ProcessCompletedContext(String processInstanceId,
                                      String processDefinitionKey,
                                      String businessKey,
                                      String startUserId) {
}
