/*
 * Totals for one day: visit count and IP count, keyed by date.
 */
package com.talvero.trace.model.dto;

import lombok.Data;

/**
 * 单日访问统计
 */
@Data
public class VisitCountDTO {

    /** yyyy-MM-dd */
    private String date;

    private Long count;

    private Long ipCount;
}
