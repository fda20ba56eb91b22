package com.talvero.account.model.dto;

/**
 * Record components are final; build a new instance to change any field.
 */
public record PermissionCreateDTO(
        /**
         * 权限名称
         */
        String name,
        /**
         * Vue Router name
         */
        String routeName,
        /**
         * 模块名称
         */
        String moduleName,
        /**
         * 权限标识前缀（module + router path）
         */
        String permissionPrefix
) {
}
