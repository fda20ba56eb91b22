/*
 * Carries one process model's identity, edit metadata and latest publish state as a mutable bean,
 * with Lombok supplying every getter and setter and Swagger reading the field annotations.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "流程模型对象")
public class ModelVO {

    @Schema(description = "模型ID")
    private String id;

    @Schema(description = "模型名称")
    private String name;

    @Schema(description = "模型标识")
    private String key;

    @Schema(description = "模型描述")
    private String description;

    @Schema(description = "版本号")
    private Integer version;

    @Schema(description = "编辑版本")
    private Long revision;

    @Schema(description = "最新发布定义ID（未发布为 null）")
    private String definitionId;

    @Schema(description = "最新发布版本号（未发布为 null）")
    private Integer publishedVersion;

    /**
     * A wrapper Boolean keeps three states apart: null while the model has never been published,
     * true or false once it has.
     */
    @Schema(description = "发布状态：true=已停用，false=已启用（未发布为 null）")
    private Boolean suspended;

    @Schema(description = "发布时间（未发布为 null）")
    private Date deploymentTime;

    @Schema(description = "创建时间")
    private Date createAt;

    @Schema(description = "最后更新时间")
    private Date updateAt;

}
