package com.talvero.workflow.config;

import com.talvero.workflow.listener.ProcessCompletedListener;

import java.util.ArrayList;
import java.util.List;

import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Workflow engine configuration.
 *
 * <p>Disabled by default. Enable with {@code features.workflow=true}.
 *
 * <p>Registers the business-completion listener, and controls schema auto-update through
 * {@code auto-table}: enabled and {@code auto-table.mode=update} allow the engine to update its
 * own tables; otherwise schema update is turned off.
 */
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Configuration(proxyBeanMethods = false)
public class WorkflowEngineConfig {

    /**
     * Runs against the engine configuration before the engine is built, so schema mode and
     * listeners are set before startup.
     */
    @Bean
    public EngineConfigurationConfigurer<SpringProcessEngineConfiguration> processCompletedListenerRegistrar(
            ProcessCompletedListener processCompletedListener, Environment environment) {
        return configuration -> {
            // Only update mode may update the engine tables; any other mode sets false.
            boolean autoTableUpdate = environment.getProperty("auto-table.enable", Boolean.class, false)
                    && "update".equals(environment.getProperty("auto-table.mode", "update"));
            // A missing auto-table.enable counts as false, while a missing mode counts as update,
            // so setting enable=true alone turns schema update on.
            configuration.setDatabaseSchemaUpdate(autoTableUpdate ? "true" : "false");

            // Copy into a new list so listeners registered elsewhere are kept. When none are
            // registered the getter can return null, hence the check.
            List<FlowableEventListener> listeners = new ArrayList<>();
            if (configuration.getEventListeners() != null) {
                listeners.addAll(configuration.getEventListeners());
            }
            listeners.add(processCompletedListener);
            configuration.setEventListeners(listeners);
        };
    }
}
