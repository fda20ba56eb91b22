/*
 * Spring Security principal holding the user id, roles, data scopes and an auth version. Its
 * authorities are built from the role set.
 */
package com.talvero.common.security.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 认证主体
 */
@Data
public class SecurityUserDetails implements UserDetails {

    private String userId;

    private String username;

    /**
     * The Lombok getter isEnabled on this boolean field is what fulfils UserDetails.isEnabled.
     */
    private boolean enabled;

    private long authVersion;

    private Set<String> roles;

    private List<RoleDataScope> dataScopes;

    /**
     * Each role becomes an authority with the ROLE_ prefix, for example ADMIN gives ROLE_ADMIN. A
     * null role set yields an empty list.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return roles == null ? List.of() : roles.stream().map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList();
    }

    // Sessions carry no password.
    @Override
    public String getPassword() {
        return null;
    }
}
