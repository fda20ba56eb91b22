/*
 * Filter for listing organizations: an optional keyword matched against the organization name and
 * an optional enabled flag, with Lombok accessors.
 */
package com.talvero.account.model.query;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
* @description 组织查询条件
*/
@Data
@Schema(description = "组织查询条件")
public class OrgQuery {
    @Schema(description = "关键字(组织名称)")
    private String keywords;
    @Schema(description = "是否启用" ,example="true")
    private Boolean isEnable;
}
