/*
 * Port the authentication core uses to load user snapshots by ID, username, phone or external
 * provider account, and to read or bump a user's authorization version.
 */
package com.talvero.common.security.port;

import com.talvero.common.security.model.SecurityUser;

/**
 * 框架认证核心依赖的用户授权事实查询。
 */
public interface UserAuthenticationPort {

    AuthState getAuthState(String userId);

    /**
     * 递增用户的授权代际。
     *
     * @param userId 用户 ID
     */
    void incrementAuthVersion(String userId);

    SecurityUser getAuthInfoByUserId(String userId);

    SecurityUser getAuthInfoByUsername(String username);

    SecurityUser getAuthInfoByPhone(String phone);

    SecurityUser getAuthInfoByProviderAccount(String provider, String subject);

    /**
     * Whether the user is enabled, plus the user's current authorization version number.
     */
    record AuthState(boolean enabled, long version) {}
}
