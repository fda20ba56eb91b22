/*
 * Implements the security module's user authentication port for the account domain. Auth state is
 * read and the auth version is raised directly through UserMapper. Security-user lookups are
 * delegated: by user ID and by provider account through the IdentityPort bean, and by username and
 * by phone through UserService. The auth state pairs the enabled flag with the stored auth version
 * counter.
 */
package com.talvero.account.adapter.security;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.talvero.account.mapper.UserMapper;
import com.talvero.account.model.entity.User;
import com.talvero.account.service.UserService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.port.UserAuthenticationPort;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 用户认证适配器
 */
@Component
@RequiredArgsConstructor
public class UserAuthenticationAdapter implements UserAuthenticationPort {

    private final UserService userService;
    private final IdentityPort userIdentityService;
    private final UserMapper users;

    @Override
    public AuthState getAuthState(String userId) {
        // Selects only id, enable flag and auth version, so every other field of the returned User
        // stays unset.
        User user = users.selectOne(
                new LambdaQueryWrapper<User>()
                        .select(User::getId, User::getIsEnable, User::getAuthVersion)
                        .eq(User::getId, userId)
        );
        // An unknown user ID gives null rather than an AuthState, so callers must handle null.
        if (user == null) {
            return null;
        }
        // A null enable flag counts as disabled, because Boolean.TRUE.equals is true only for
        // TRUE.
        return new AuthState(Boolean.TRUE.equals(user.getIsEnable()), user.getAuthVersion());
    }

    @Override
    public void incrementAuthVersion(String userId) {
        // Passing null as the entity lets the wrapper supply the SET clause. The increment runs
        // inside SQL, so each call adds one without reading the value first. An unknown ID matches
        // no rows and raises nothing.
        users.update(
                null,
                new LambdaUpdateWrapper<User>()
                        .eq(User::getId, userId)
                        .setSql("auth_version = auth_version + 1")
        );
    }

    @Override
    public SecurityUser getAuthInfoByUserId(String userId) {
        return userIdentityService.getAuthInfoByUserId(userId);
    }

    @Override
    public SecurityUser getAuthInfoByUsername(String username) {
        return userService.getAuthInfoByUsername(username);
    }

    @Override
    public SecurityUser getAuthInfoByPhone(String phone) {
        return userService.getAuthInfoByPhone(phone);
    }

    @Override
    public SecurityUser getAuthInfoByProviderAccount(String provider, String providerAccountId) {
        return userIdentityService.getAuthInfoByProviderAccount(provider, providerAccountId);
    }

}
