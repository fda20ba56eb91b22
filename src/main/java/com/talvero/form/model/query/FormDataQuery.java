/*
 * Paging query for submitted form data that adds an optional submission-time window to the base
 * query. When Bean Validation runs on the query, it checks the window through isRangeValid and
 * rejects one whose end is not after its start.
 */
package com.talvero.form.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 表单数据分页查询对象
 */
@Schema(description = "表单数据分页查询对象")
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class FormDataQuery extends BaseQuery {

    /**
     * Bound from request text in yyyy-MM-dd HH:mm:ss form; null leaves the window open at the
     * start.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startAt;

    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endAt;

    @AssertTrue(message = "结束时间必须晚于开始时间")
    public boolean isRangeValid() {
        // Passes when either bound is missing. Equal bounds fail because isAfter is strict.
        return startAt == null || endAt == null || endAt.isAfter(startAt);
    }

}
