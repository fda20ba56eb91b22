/*
 * Implements IdentityPort over the user-identity table: it links users to external provider
 * accounts, resolves those accounts back to user ids and security info, and finds or creates users
 * by phone. Each write method calls writes.acquire() at the start of its transaction, then goes
 * through writeIdentity or a direct delete. writeIdentity validates input, loads the user with
 * requireUser, rejects accounts owned by another user, and inserts or rewrites a single row.
 * Lookups use findIdentity by user and provider, and findByAccount by provider and account id.
 */
package com.talvero.account.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.mapper.UserIdentityMapper;
import com.talvero.account.mapper.UserMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.entity.UserIdentity;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.RoleService;
import com.talvero.account.service.UserRoleService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.util.Uuid7;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 外部身份服务实现。
 */
@Service
@RequiredArgsConstructor
public class UserIdentityServiceImpl
        extends ServiceImpl<UserIdentityMapper, UserIdentity>
        implements IdentityPort {

    private final UserMapper userMapper;
    private final RoleService roleService;
    private final UserRoleService userRoleService;
    private final AccountWriteLock writes;

    @Override
    public String getProviderAccountId(String userId, String provider) {
        // Unknown users fail here, so a null result only means the user has no identity for this
        // provider.
        if (userMapper.selectById(userId) == null) throw new BusinessException("用户不存在");
        UserIdentity identity = findIdentity(userId, provider);
        return identity == null ? null : identity.getProviderAccountId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String getOrCreatePhoneUser(String phone) {
        writes.acquire();
        User user = userMapper.selectOne(new LambdaQueryWrapper<User>().eq(User::getPhone, phone));
        if (user != null) {
            // An existing user whose enable flag is false or null is refused, not returned.
            if (!Boolean.TRUE.equals(user.getIsEnable())) throw new BusinessException("用户已禁用");
            return user.getId();
        }
        // GUEST must exist and be enabled before anything is inserted; otherwise the call fails
        // with no writes.
        Role guest = roleService.lambdaQuery().eq(Role::getCode, "GUEST").eq(Role::getIsEnable, true).one();
        if (guest == null) throw new BusinessException("访问游客角色未启用");
        user = new User();
        user.setPhone(phone);
        user.setUsername("phone_" + Uuid7.next().replace("-", ""));
        user.setNick("手机用户");
        user.setIsEnable(true);
        user.setIsDelete(false);
        if (userMapper.insert(user) != 1) throw new BusinessException("创建用户失败");
        // Runs in the same transaction, so a failure here also rolls back the user insert; it uses
        // the id that insert filled in.
        userRoleService.replaceUserRoles(user.getId(), List.of(guest.getId()));
        return user.getId();
    }

    @Override
    public String findUserId(String provider, String providerAccountId) {
        UserIdentity identity = findByAccount(provider, providerAccountId);
        return identity == null ? null : identity.getUserId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bindIdentity(String userId, String provider, String providerAccountId) {
        writes.acquire();
        // With replace=false, a user already linked to another account of this provider gets an
        // error instead of a swap.
        writeIdentity(userId, provider, providerAccountId, false);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setIdentity(String userId, String provider, String providerAccountId) {
        writes.acquire();
        // Returns false when that account is already linked, and true when a row was inserted or
        // replaced.
        return writeIdentity(userId, provider, providerAccountId, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeIdentity(String userId, String provider) {
        writes.acquire();
        // Deleting when no row matches returns false instead of throwing.
        requireUser(userId);
        return remove(new LambdaQueryWrapper<UserIdentity>()
                .eq(UserIdentity::getUserId, userId)
                .eq(UserIdentity::getProvider, provider));
    }

    @Override
    public SecurityUser getAuthInfoByProviderAccount(String provider, String providerAccountId) {
        String userId = findUserId(provider, providerAccountId);
        // Unlinked accounts yield null without loading auth info.
        return userId == null ? null : getAuthInfoByUserId(userId);
    }

    @Override
    public SecurityUser getAuthInfoByUserId(String userId) {
        SecurityUser user = baseMapper.getAuthInfoByUserId(userId);
        if (user != null) user.setDataScopes(roleService.getRoleDataScopes(user.getRoles()));
        return user;
    }

    @Override
    public void markLogin(String provider, String providerAccountId) {
        // No transaction or lock call here; when no row matches, nothing is updated.
        update(new LambdaUpdateWrapper<UserIdentity>()
                .eq(UserIdentity::getProvider, provider)
                .eq(UserIdentity::getProviderAccountId, providerAccountId)
                .set(UserIdentity::getLastLoginTime, LocalDateTime.now()));
    }

    private boolean writeIdentity(String userId, String provider, String providerAccountId, boolean replace) {
        // The provider must be a lowercase letter followed by up to 63 lowercase letters, digits
        // or hyphens, so "github" passes and "GitHub" or "1x" fail. The account id must be
        // non-blank and at most 255 chars.
        if (provider == null || !provider.matches("[a-z][a-z0-9-]{0,63}")
                || providerAccountId == null || providerAccountId.isBlank() || providerAccountId.length() > 255) {
            throw new BusinessException("认证源或外部账号标识不合法");
        }
        User user = requireUser(userId);
        if (!Boolean.TRUE.equals(user.getIsEnable())) throw new BusinessException("用户已禁用，不能关联外部账号");
        UserIdentity owner = findByAccount(provider, providerAccountId);
        // An account held by this same user falls through to the idempotence check below.
        if (owner != null && !Objects.equals(owner.getUserId(), userId)) throw new BusinessException("该身份已关联其他用户");
        UserIdentity current = findIdentity(userId, provider);
        // When the same account is already linked, nothing is written and false is returned, so
        // repeated calls change nothing.
        if (current != null && current.getProviderAccountId().equals(providerAccountId)) return false;
        if (current != null && !replace) throw new BusinessException("当前用户已关联该认证源的其他账号，请先解除关联");
        LocalDateTime now = LocalDateTime.now();
        try {
            if (current == null) {
                UserIdentity identity = new UserIdentity();
                identity.setUserId(userId);
                identity.setProvider(provider);
                identity.setProviderAccountId(providerAccountId);
                identity.setCreateAt(now);
                identity.setUpdateAt(now);
                save(identity);
            } else {
                // Replacing clears display name, avatar and last login so nothing from the
                // previous account stays on the row.
                update(new LambdaUpdateWrapper<UserIdentity>()
                        .eq(BaseEntity::getId, current.getId())
                        .set(UserIdentity::getProviderAccountId, providerAccountId)
                        .set(UserIdentity::getDisplayName, null)
                        .set(UserIdentity::getAvatarUrl, null)
                        .set(UserIdentity::getLastLoginTime, null)
                        .set(BaseEntity::getUpdateAt, now));
            }
        } catch (DuplicateKeyException exception) {
            // A unique-key clash gets the same message as the owner check, for example when
            // another transaction links the same account between that check and this write.
            throw new BusinessException("该身份已关联其他用户");
        }
        return true;
    }

    private User requireUser(String userId) {
        // Identity writes and removeIdentity all load the user through lockUser here.
        User user = baseMapper.lockUser(userId);
        if (user == null) throw new BusinessException("用户不存在");
        return user;
    }

    private UserIdentity findIdentity(String userId, String provider) {
        return getOne(new LambdaQueryWrapper<UserIdentity>()
                .eq(UserIdentity::getUserId, userId)
                .eq(UserIdentity::getProvider, provider));
    }

    /**
     * Backs findUserId and the owner check in writeIdentity; returns null when no row holds this
     * account.
     */
    private UserIdentity findByAccount(String provider, String providerAccountId) {
        return getOne(new LambdaQueryWrapper<UserIdentity>()
                .eq(UserIdentity::getProvider, provider)
                .eq(UserIdentity::getProviderAccountId, providerAccountId));
    }
}
