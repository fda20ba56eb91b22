/*
 * List-page view of a config entry. It carries only id, name, key and value, so revision and audit
 * fields never reach the page.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "系统配置视图对象")
@Getter
@Setter
public class ConfigVO {

    @Schema(description = "主键")
    private String id;

    @Schema(description = "配置名称")
    private String configName;

    @Schema(description = "配置键")
    private String configKey;

    @Schema(description = "配置值")
    private String configValue;

}
