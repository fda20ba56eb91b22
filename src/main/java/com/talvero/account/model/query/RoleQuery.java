/*
 * Role search filter that extends the shared base query with a keyword and start and end dates.
 * Lombok generates only getters and setters, not equals.
 */
package com.talvero.account.model.query;

import com.talvero.common.base.BaseQuery;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
* @description 角色查询对象
*/
@Getter @Setter
@Schema(description = "角色查询对象")
public class RoleQuery extends BaseQuery {

    @Schema(description = "关键字(角色名称/角色编码)")
    private String keywords;

    /**
     * JSON input must use a four-digit year, then a two-digit month and day, separated by hyphens.
     */
    @Schema(description = "开始日期")
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate startDate;

    @Schema(description = "结束日期")
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate endDate;

}
