/*
 * Adds a single keyword filter to BaseQuery for paging process instances.
 */
package com.talvero.workflow.model.query;

import com.talvero.common.base.BaseQuery;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 流程实例分页查询对象
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
@Schema(description = "流程实例分页查询对象")
public class WorkflowInstanceQuery extends BaseQuery {

    /**
     * Because callSuper is false, equals and hashCode compare only this keyword, so queries
     * differing solely in inherited BaseQuery fields are equal.
     */
    @Schema(description = "关键字（流程定义名称）")
    private String keywords;

}
