package com.talvero.common.security.model;

import com.talvero.common.enums.DataScopeEnum;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色数据权限范围
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleDataScope implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 角色编码
     */
    private String roleCode;

    /**
     * 数据范围
     */
    private Integer dataScope;

    /**
     * 自定义组织 ID 列表
     * <p>仅当 {@code dataScope = 5（自定义范围）} 时有效。
     */
    private List<String> customOrgIds;

    /**
     * 创建「全部数据」范围（无限制）
     *
     * @param roleCode 角色编码
     */
    public static RoleDataScope all(String roleCode) {
        // Codes 1 to 5 line up with the five factory methods. Only code 5 carries an org list, so
        // the other four pass null.
        return new RoleDataScope(roleCode, DataScopeEnum.ALL.getValue(), null);
    }

    /**
     * 创建「当前组织及下级」范围
     *
     * @param roleCode 角色编码
     */
    public static RoleDataScope orgAndSub(String roleCode) {
        return new RoleDataScope(roleCode, DataScopeEnum.ORG_AND_SUB.getValue(), null);
    }

    /**
     * 创建「仅当前组织」范围
     *
     * @param roleCode 角色编码
     */
    public static RoleDataScope org(String roleCode) {
        return new RoleDataScope(roleCode, DataScopeEnum.ORG.getValue(), null);
    }

    /**
     * 创建「仅本人数据」范围
     *
     * @param roleCode 角色编码
     */
    public static RoleDataScope self(String roleCode) {
        return new RoleDataScope(roleCode, DataScopeEnum.SELF.getValue(), null);
    }

    /**
     * 创建「自定义组织范围」
     *
     * @param roleCode 角色编码
     * @param orgIds 自定义允许查看的组织 ID 列表
     */
    public static RoleDataScope custom(String roleCode, List<String> orgIds) {
        // orgIds is kept as given, without copying. SessionPrincipal makes its own immutable copy
        // when it takes a snapshot.
        return new RoleDataScope(roleCode, DataScopeEnum.CUSTOM.getValue(), orgIds);
    }
}
