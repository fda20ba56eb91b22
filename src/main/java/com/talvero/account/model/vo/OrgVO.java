/*
 * One node of the organisation tree returned to clients. Because children nests the same type, a
 * whole tree serialises from its root nodes.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 组织视图对象
 */
@Data
@Schema(description = "组织视图对象")
public class OrgVO {

    @Schema(description = "组织ID")
    private String id;

    @Schema(description = "父组织ID")
    private String parentId;

    @Schema(description = "组织名称")
    private String name;

    @Schema(description = "组织编号")
    private String code;

    @Schema(description = "排序")
    private Double sortNumber;

    @Schema(description = "是否启用")
    private Boolean isEnable;

    /**
     * Neither timestamp has a schema description.
     */
    private LocalDateTime createAt;

    private LocalDateTime updateAt;

    @Schema(description = "子组织")
    private List<OrgVO> children;
}
