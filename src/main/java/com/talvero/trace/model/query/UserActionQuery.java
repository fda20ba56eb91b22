/*
 * Holds the filters for a user-action log search: a keyword matched against IP or operator, and an
 * inclusive operation-date range. Bean validation rejects a range whose start date is after its
 * end date.
 */
package com.talvero.trace.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@Schema(description = "日志查询对象")
public class UserActionQuery extends BaseQuery {

    @Schema(description = "关键字(IP/操作人)")
    private String keywords;

    /**
     * When given, the range must hold exactly two non-null ISO dates, with the start date first.
     */
    @Schema(description = "操作日期范围，格式为 [yyyy-MM-dd, yyyy-MM-dd]，包含结束日")
    @Size(min = 2, max = 2)
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private List<@NotNull LocalDate> createAt;

    @AssertTrue(message = "开始日期不得晚于结束日期")
    @Schema(hidden = true)
    public boolean isDateRangeValid() {
        // Absent, wrong-sized or partly null ranges count as valid here and are left to @Size and
        // @NotNull. Only a start date after the end date fails, so equal dates pass.
        return createAt == null || createAt.size() != 2
                || createAt.get(0) == null || createAt.get(1) == null
                || !createAt.get(0).isAfter(createAt.get(1));
    }

}
