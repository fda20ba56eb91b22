/*
 * Carries the dashboard's visit totals: today's and cumulative counts of distinct IPs (UV) and of
 * operations (PV), each paired with a growth rate held as a BigDecimal.
 */
package com.talvero.trace.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "访问总览视图对象")
public class VisitOverviewVO {

    // --- UV 统计 ---

    @Schema(description = "今日独立 IP数 (UV)")
    private Long todayUvCount;

    @Schema(description = "累计独立 IP数 (UV)")
    private Long totalUvCount;

    @Schema(description = "独立 IP增长率")
    private BigDecimal uvGrowthRate;

    // --- PV 统计 ---

    @Schema(description = "今日操作次数 (PV)")
    private Long todayPvCount;

    @Schema(description = "累计操作次数 (PV)")
    private Long totalPvCount;

    @Schema(description = "操作次数增长率")
    private BigDecimal pvGrowthRate;

}
