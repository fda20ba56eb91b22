/*
 * Lists one process definition a user may start, as a Lombok getter and setter bean.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "可发起流程对象")
public class StartableProcessVO {

    @Schema(description = "流程定义ID")
    private String id;

    @Schema(description = "流程定义标识")
    private String key;

    @Schema(description = "流程定义名称")
    private String name;

    @Schema(description = "版本号")
    private Integer version;

    /**
     * A null or empty value here means the process starts with no form to fill in.
     */
    @Schema(description = "绑定表单标识（开始节点 formKey，未绑定为空；空则直接发起，无表单填写）")
    private String formKey;

}
