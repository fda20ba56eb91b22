/*
 * Covers the facts that the auth and identity ports hand over for building sessions: lookups by
 * username, phone or ID, the permission codes of roles, the auth version counter, and binding of
 * external provider accounts. The first test builds a user whose custom-scope role holds USER_MENU
 * and checks that every lookup agrees. It then disables the role and expects its roles, scopes and
 * perms to vanish. The second test binds, replaces and removes a wechat identity, and creates a
 * user on a first phone login.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.account.mapper.UserIdentityMapper;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.entity.UserIdentity;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.form.UserForm;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.security.model.RoleDataScope;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.port.PermissionPort;
import com.talvero.common.security.port.UserAuthenticationPort.AuthState;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J18 and J19: the facts sessions are built from, and external identities. */
class IdentityTest extends AccountTestBase {

    @Autowired
    PermissionPort permissions;
    @Autowired
    IdentityPort identities;
    @Autowired
    UserIdentityMapper identityRows;

    @Test
    void givesAuthFactsForSessions() {
        String org = org("0", "F");
        String role = role("F", 5, List.of(org));
        // The revision read from getRolePermissions has to be passed back, because
        // assignPermissionsToRole is guarded by it, as RoleServiceTest shows.
        roles.assignPermissionsToRole(role, new RoleForm.Permissions(roles.getRolePermissions(role).revision(), List.of(USER_MENU)));
        UserForm form = userForm("f", org, role);
        form.setPhone(phone("139"));
        users.saveUser(form);

        SecurityUser byName = auth.getAuthInfoByUsername("f" + tag);
        assertThat(byName.getIsEnable()).isTrue();
        assertThat(byName.getRoles()).containsExactly("F" + tag);
        // RoleDataScope is compared by equality, so the role code, the scope 5 and the custom org
        // list must all match.
        assertThat(byName.getDataScopes()).containsExactly(new RoleDataScope("F" + tag, 5, List.of(org)));
        assertThat(auth.getAuthInfoByPhone(form.getPhone()).getUserId()).isEqualTo(byName.getUserId());
        assertThat(auth.getAuthInfoByUserId(byName.getUserId()).getRoles()).containsExactly("F" + tag);
        // USER_MENU is expected to map to exactly one perm code, account:user:list.
        assertThat(permissions.getRolePerms(Set.of("F" + tag))).containsExactly("account:user:list");

        // A fresh user is enabled with auth version 0, and each incrementAuthVersion call adds
        // one.
        assertThat(auth.getAuthState(byName.getUserId())).isEqualTo(new AuthState(true, 0));
        auth.incrementAuthVersion(byName.getUserId());
        assertThat(auth.getAuthState(byName.getUserId()).version()).isEqualTo(1);

        // A disabled role no longer counts for the user.
        roles.updateRoleStatus(role, false);
        assertThat(auth.getAuthInfoByUsername("f" + tag).getRoles()).isEmpty();
        // The disabled role is also dropped from the data-scope and permission lookups by code,
        // not only from the user's role list.
        assertThat(roles.getRoleDataScopes(Set.of("F" + tag))).isEmpty();
        assertThat(permissions.getRolePerms(Set.of("F" + tag))).isEmpty();
    }

    @Test
    void keepsExternalIdentities() {
        String id = user("x", null, GUEST_ROLE);
        String first = "wx-" + tag;
        String second = "wx2-" + tag;
        // The provider and account pair maps both ways: from the account to the user ID, and from
        // the user and provider back to the account.
        identities.bindIdentity(id, "wechat", first);
        assertThat(identities.findUserId("wechat", first)).isEqualTo(id);
        assertThat(identities.getProviderAccountId(id, "wechat")).isEqualTo(first);
        assertThat(identities.getAuthInfoByProviderAccount("wechat", first).getRoles()).containsExactly("GUEST");
        // A user holds one account per provider. A second bind for the same provider is refused,
        // while setIdentity replaces the existing binding and returns true.
        assertThatThrownBy(() -> identities.bindIdentity(id, "wechat", second)).hasMessageContaining("请先解除关联");
        assertThat(identities.setIdentity(id, "wechat", second)).isTrue();
        // Once second belongs to id, binding it to another user fails with a different message.
        assertThatThrownBy(() -> identities.bindIdentity(user("y", null), "wechat", second)).hasMessageContaining("已关联其他用户");

        identities.markLogin("wechat", second);
        // The stored row is read directly to see that markLogin, which is keyed by provider and
        // account, set the last login time.
        assertThat(identityRows.selectOne(new LambdaQueryWrapper<UserIdentity>().eq(UserIdentity::getUserId, id))
                .getLastLoginTime()).isNotNull();
        assertThat(identities.removeIdentity(id, "wechat")).isTrue();
        // After removal, the lookup returns null rather than throwing.
        assertThat(identities.findUserId("wechat", second)).isNull();

        String phone = phone("137");
        // For one phone, getOrCreatePhoneUser returns the same ID on the second call. The user it
        // creates gets a username starting with phone_ and the GUEST role.
        String created = identities.getOrCreatePhoneUser(phone);
        assertThat(identities.getOrCreatePhoneUser(phone)).isEqualTo(created);
        assertThat(users.getById(created)).extracting(User::getUsername).asString().startsWith("phone_");
        assertThat(identities.getAuthInfoByUserId(created).getRoles()).containsExactly("GUEST");
    }
}
