package com.talvero.workflow.handler;

/**
 * Business callback for approved processes.
 *
 * <p>Implementations are registered as Spring beans and are invoked synchronously when the
 * engine reports a completed process. These handlers are effects only and do not return values
 * to the engine.
 */
public interface ProcessCompletedHandler {

    /**
     * Process definition key that this handler listens to.
     *
     * @return process definition key
     */
    String getProcessDefinitionKey();

    /**
     * Execute the business action for a completed process.
     *
     * @param context completed process context
     */
    void handle(ProcessCompletedContext context);
}
