/*
 * Immutable snapshot of a user's ID, username, roles, data scopes and authorization version, kept
 * in a session. It is built from a SecurityUser at login and turned back into SecurityUserDetails
 * when the session is used.
 */
package com.talvero.common.security.session;

import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;

import java.util.List;
import java.util.Set;

/**
 * 会话内授权快照。
 */
public record SessionPrincipal(String userId,
                               String username,
                               Set<String> roles,
                               List<RoleDataScope> dataScopes,
                               long authVersion) {

    public SessionPrincipal {
        // Null becomes an empty set; Set.copyOf detaches the snapshot from the caller's set and
        // throws on null elements.
        roles = roles == null ? Set.of() : Set.copyOf(roles);
        // Each scope is rebuilt with its own copy of the org ID list, so later edits to the source
        // user's scopes never reach the snapshot.
        dataScopes = dataScopes == null ? List.of() : dataScopes.stream()
                .map(scope -> new RoleDataScope(scope.getRoleCode(), scope.getDataScope(),
                        scope.getCustomOrgIds() == null ? null : List.copyOf(scope.getCustomOrgIds())))
                .toList();
    }

    public static SessionPrincipal from(SecurityUser user) {
        // Passes the user's collections as they are; the compact constructor makes the copies.
        return new SessionPrincipal(user.getUserId(), user.getUsername(), user.getRoles(),
                user.getDataScopes(), user.getAuthVersion());
    }

    /**
     * 由存储快照重建注入业务的授权主体。
     *
     * <p>主体固定为启用状态。
     *
     * @return 框架统一使用的授权主体
     */
    public SecurityUserDetails toUserDetails() {
        var user = new SecurityUserDetails();
        user.setUserId(userId);
        user.setUsername(username);
        user.setEnabled(true);
        user.setAuthVersion(authVersion);
        user.setRoles(roles);
        user.setDataScopes(dataScopes);
        return user;
    }
}
