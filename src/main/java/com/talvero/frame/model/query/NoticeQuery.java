/*
 * Extends BaseQuery with filters for listing notices by title, state, publish-date range, querying
 * user and read flag. Bean Validation requires the range to hold two non-null ISO dates that are
 * in order.
 */
package com.talvero.frame.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * @description: 通知公告查询对象
 **/
@Data
@Schema(description = "通知公告查询对象")
public class NoticeQuery extends BaseQuery {

    @Schema(description = "通知标题")
    private String title;

    @Schema(description = "发布状态：Created、Published、Revoked")
    private String state;

    /**
     * Each element is bound from yyyy-MM-dd text. A null list passes, but a list of one or three
     * dates fails the size check.
     */
    @Schema(description = "发布日期范围，格式为 [yyyy-MM-dd, yyyy-MM-dd]，包含结束日")
    @Size(min = 2, max = 2)
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private List<@NotNull LocalDate> publishTime;

    @Schema(description = "查询人ID")
    private String userId;

    @Schema(description = "是否已读（0-未读 1-已读）")
    private Integer isRead;

    /**
     * Returns true for every shape the other constraints already reject, so only a complete pair
     * is compared. A start on the 10th and an end on the 1st of the same month returns false;
     * equal dates pass because isAfter is false.
     */
    @AssertTrue(message = "开始日期不得晚于结束日期")
    @Schema(hidden = true)
    public boolean isDateRangeValid() {
        return publishTime == null || publishTime.size() != 2
                || publishTime.get(0) == null
                || publishTime.get(1) == null
                || !publishTime.get(0).isAfter(publishTime.get(1));
    }
}
