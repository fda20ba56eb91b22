/*
 * Holds visit trend data as three lists: date labels, page views (PV) and visitor counts (UV).
 */
package com.talvero.trace.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "访问趋势Vo")
public class VisitTrendVO {

    @Schema(description = "日期列表")
    private List<String> dates;

    @Schema(description = "浏览量(PV)")
    private List<Integer> pvList;

    @Schema(description = "访客数(UV)")
    private List<Integer> uvList;

}
