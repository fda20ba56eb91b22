/*
 * Reacts to engine events by picking out process completions, reading the finished instance from
 * history and passing its ids to the handler registered for its definition key. Handlers are
 * gathered once at construction into a map keyed by definition key. The history service is
 * injected lazily because WorkflowEngineConfig needs this listener to configure the engine that
 * supplies that service.
 */
package com.talvero.workflow.listener;

import com.talvero.workflow.handler.ProcessCompletedContext;
import com.talvero.workflow.handler.ProcessCompletedHandler;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.engine.HistoryService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Business-completion listener.
 *
 * <p>Listens for {@code PROCESS_COMPLETED} and builds a
 * {@link com.talvero.workflow.handler.ProcessCompletedContext} from the process instance. If
 * the process has a business callback, invokes it synchronously.
 */
@Slf4j
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Component
public class ProcessCompletedListener implements FlowableEventListener {

    private final HistoryService historyService;

    private final Map<String, ProcessCompletedHandler> handlers;

    public ProcessCompletedListener(@Lazy HistoryService historyService,
                                    List<ProcessCompletedHandler> handlerList) {
        this.historyService = historyService;
        // Collectors.toMap throws IllegalStateException when two handlers report the same
        // definition key, so duplicates fail bean creation; no handlers gives an empty map.
        this.handlers = handlerList.stream()
                .collect(Collectors.toMap(ProcessCompletedHandler::getProcessDefinitionKey, Function.identity()));
    }

    @Override
    public void onEvent(FlowableEvent event) {
        if (event.getType() != FlowableEngineEventType.PROCESS_COMPLETED) {
            return;
        }
        String processInstanceId = ((FlowableEngineEvent) event).getProcessInstanceId();
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult();
        // A missing history row leaves nothing to dispatch, so the event is dropped silently.
        if (instance == null) {
            return;
        }

        ProcessCompletedHandler handler = handlers.get(instance.getProcessDefinitionKey());
        if (handler == null) {
            log.debug("流程 [{}] 审批通过，未登记业务后处理", instance.getProcessDefinitionKey());
            return;
        }

        ProcessCompletedContext context = new ProcessCompletedContext(
                instance.getId(),
                instance.getProcessDefinitionKey(),
                instance.getBusinessKey(),
                instance.getStartUserId());
        // Runs synchronously in the engine's event dispatch; because isFailOnException returns
        // false, the engine logs a handler exception instead of failing the operation.
        handler.handle(context);
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }

    /**
     * False makes the engine deliver events as they occur, so the null from getOnTransaction is
     * not used.
     */
    @Override
    public boolean isFireOnTransactionLifecycleEvent() {
        return false;
    }

    @Override
    public String getOnTransaction() {
        return null;
    }
}
