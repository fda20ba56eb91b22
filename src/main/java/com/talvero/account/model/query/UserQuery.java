/*
 * Paged user search filter extending the base query. It holds sort keys, keyword, status,
 * organization, role IDs and a creation-date range, and the range is checked in two steps.
 */
package com.talvero.account.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * @description 用户分页查询对象
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@Schema(description = "用户分页查询对象")
public class UserQuery extends BaseQuery {

    /**
     * Each entry is a field and a direction; repeated parameters keep their order of priority.
     */
    @Schema(description = "排序规则，重复参数按优先级排列；方向为 asc 或 desc", example = "createAt,desc")
    private String[] sort;

    @Schema(description = "关键字(用户名/昵称/手机号)")
    private String keywords;

    @Schema(description = "用户状态")
    private Boolean isEnable;

    @Schema(description = "组织ID")
    private String orgId;

    @Schema(description = "角色ID")
    private List<String> roleIds;

    /**
     * Bound from ISO dates; when present the list must hold exactly two non-null dates.
     */
    @Schema(description = "创建日期范围，格式为 [yyyy-MM-dd, yyyy-MM-dd]，包含结束日")
    @Size(min = 2, max = 2)
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private List<@NotNull LocalDate> createAt;

    /**
     * Validated as a bean property. It returns true for a null, wrongly sized or partly null list,
     * leaving those cases to the field constraints. Equal dates pass, and a start one day after
     * the end fails.
     */
    @AssertTrue(message = "开始日期不得晚于结束日期")
    @Schema(hidden = true)
    public boolean isDateRangeValid() {
        return createAt == null
                || createAt.size() != 2
                || createAt.get(0) == null
                || createAt.get(1) == null
                || !createAt.get(0).isAfter(createAt.get(1));
    }
}
