/*
 * Carries a menu configuration inferred by AI: access path, permission identifier, and icon
 * keywords ordered from most to least fitting.
 */
package com.talvero.account.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "AI 推断的菜单配置")
public class PermissionAiVO {
	@Schema(description = "访问路径")
	private String routePath;

	@Schema(description = "权限标识")
	private String perm;

	@Schema(description = "建议的图标关键词，按贴切程度排列")
	private List<String> iconKeywords;
}
