/*
 * Holds one record change: its id, state, and values before and after.
 */
package com.talvero.trace.model.dto;

public record DataChange(String id, String state, Object before, Object after) {}
