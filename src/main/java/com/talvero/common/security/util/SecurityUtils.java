/*
 * Reads the principal from Spring Security's thread-bound context and offers typed accessors over
 * it. Every accessor goes through getUser, so with no authentication, or a principal that is not a
 * SecurityUserDetails, ids and names come back null and data scopes and roles come back as empty
 * immutable collections.
 */
package com.talvero.common.security.util;

import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.model.SecurityUserDetails;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 安全上下文工具
 */
public class SecurityUtils {

    /**
     * 取当前登录用户
     */
    public static Optional<SecurityUserDetails> getUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The pattern match both checks and casts, so anonymous or foreign principal types yield
        // an empty Optional instead of a ClassCastException.
        if (authentication != null && authentication.getPrincipal() instanceof SecurityUserDetails user) {
            return Optional.of(user);
        }
        return Optional.empty();
    }

    public static String getUserId() {
        return getUser().map(SecurityUserDetails::getUserId).orElse(null);
    }

    public static String getUsername() {
        return getUser().map(SecurityUserDetails::getUsername).orElse(null);
    }

    public static List<RoleDataScope> getDataScopes() {
        return getUser().map(SecurityUserDetails::getDataScopes).orElse(List.of());
    }

    /**
     * 取当前用户的角色编码集合
     */
    public static Set<String> getRoles() {
        return getUser().map(SecurityUserDetails::getRoles).orElse(Set.of());
    }

    /**
     * 当前用户是否拥有 ROOT 角色
     */
    public static boolean isRoot() {
        // Exact, case-sensitive match on "ROOT"; with no user the empty role set makes this false.
        return getRoles().contains("ROOT");
    }
}
