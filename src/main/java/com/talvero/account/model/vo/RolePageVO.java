/*
 * Holds one row of a paged role listing, with data scope given both as a code and as a label, and
 * nests a compact Item view of a role.
 */
package com.talvero.account.model.vo;

import com.talvero.account.model.entity.Role;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 角色分页VO
 */
@Data
@Schema(description = "角色分页对象")
public class RolePageVO {

	@Schema(description = "角色ID")
	private String id;

	@Schema(description = "角色名称")
	private String name;

	@Schema(description = "角色编码")
	private String code;

	@Schema(description = "角色状态")
	private Boolean isEnable;

	@Schema(description = "排序")
	private Double sortNumber;

	@Schema(description = "数据权限(1-所有数据 2-组织及子组织数据 3-本组织数据 4-本人数据 5-自定义组织数据)")
	private Integer dataScope;

	/**
	 * Display text matching the dataScope code above.
	 */
	@Schema(description = "数据权限名称")
	private String dataScopeLabel;

	private LocalDateTime createAt;

	private LocalDateTime updateAt;

	public record Item(String id, String code, String name, Boolean isEnable) {
		/**
		 * Copies id, code, name and enable flag unchanged from the entity, leaving out sort order,
		 * data scope and timestamps.
		 */
		public static Item from(Role role) {
			return new Item(role.getId(), role.getCode(), role.getName(), role.getIsEnable());
		}
	}
}
