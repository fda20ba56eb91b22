/*
 * User record loaded for authentication. It mirrors SecurityUserDetails but keeps isEnable as a
 * nullable Boolean.
 */
package com.talvero.common.security.model;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 认证用户信息（由认证查询填充）
 */
@Data
public class SecurityUser {

    private String userId;

    private String username;

    private Boolean isEnable;

    private long authVersion;

    private Set<String> roles;

    private List<RoleDataScope> dataScopes;
}
