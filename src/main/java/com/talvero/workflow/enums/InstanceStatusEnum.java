/*
 * Three process instance states, each pairing a lowercase code with a display label.
 */
package com.talvero.workflow.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Process instance status.
 */
public enum InstanceStatusEnum {

    RUNNING("running", "运行中"),

    FINISHED("finished", "已完成"),

    TERMINATED("terminated", "已终止");

    /**
     * Jackson writes a constant as this code alone, e.g. FINISHED as "finished".
     */
    @Getter
    @JsonValue
    private final String value;

    @Getter
    private final String label;

    InstanceStatusEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

}
