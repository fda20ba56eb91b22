/*
 * Base for account tests. Before each test it signs in the seeded admin using the same auth facts
 * a real login loads. Its helpers create organisations, roles and users whose codes and names
 * carry a per-instance tag, so repeated rows in the shared database do not collide.
 */
package com.talvero.account;

import com.talvero.IntegrationTest;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.service.OrgService;
import com.talvero.account.service.RoleService;
import com.talvero.account.service.UserService;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.session.SessionPrincipal;
import com.talvero.common.security.port.UserAuthenticationPort;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Seeded ids, the signed-in user made from account's own auth facts, and makers of uniquely named rows. */
abstract class AccountTestBase extends IntegrationTest {

    static final String ADMIN_ID = "206ff0ab-b1fc-4a1f-900e-758f74064183";
    static final String GUEST_ROLE = "a81abfc7-3977-4372-9fc0-5332d297a933";
    static final String USER_MENU = "5eb5c511-ba0a-461d-acc6-03b02ac3b2f0";

    @Autowired
    UserService users;
    @Autowired
    RoleService roles;
    @Autowired
    OrgService orgs;
    @Autowired
    UserAuthenticationPort auth;

    /**
     * Base-36 nanoTime, taken when the test instance is built. JUnit builds one instance per test
     * method by default, so each test gets its own suffix.
     */
    final String tag = Long.toString(System.nanoTime(), 36);

    @BeforeEach
    void signInAdmin() {
        // Goes through UserAuthenticationPort and SessionPrincipal rather than loginAs, so the
        // admin's roles and data scopes are the stored ones.
        signIn(auth.getAuthInfoByUserId(ADMIN_ID));
    }

    static void signIn(SecurityUser user) {
        SecurityUserDetails details = SessionPrincipal.from(user).toUserDetails();
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities()));
    }

    static String phone(String prefix) {
        String digits = Long.toString(System.nanoTime());
        // Keeps the last eight digits of nanoTime: prefix 139 with a nanoTime of 123456789012345
        // gives 13989012345. These digits repeat every 10^8 ns.
        return prefix + digits.substring(digits.length() - 8);
    }

    String org(String parentId, String code) {
        OrgForm form = new OrgForm();
        form.setParentId(parentId);
        form.setCode(code + tag);
        form.setName("组织" + code + tag);
        return orgs.add(form);
    }

    String role(String code, int dataScope, List<String> orgIds) {
        RoleForm form = new RoleForm();
        form.setCode(code + tag);
        form.setName("角色" + code + tag);
        form.setDataScope(dataScope);
        form.setOrgIds(orgIds);
        roles.saveRole(form);
        // saveRole returns no id, so the role is read back by its tagged code; one() relies on
        // that code being unique.
        return roles.lambdaQuery().eq(Role::getCode, code + tag).one().getId();
    }

    UserForm userForm(String username, String orgId, String... roleIds) {
        UserForm form = new UserForm();
        form.setUsername(username + tag);
        form.setNick("昵称" + username);
        // A null orgId gives an empty org list instead of a list holding null.
        form.setOrgIds(orgId == null ? List.of() : List.of(orgId));
        form.setRoleIds(List.of(roleIds));
        return form;
    }

    String user(String username, String orgId, String... roleIds) {
        users.saveUser(userForm(username, orgId, roleIds));
        // Read back by the tagged username because saveUser's result is not an id.
        String id = users.lambdaQuery().eq(User::getUsername, username + tag).one().getId();
        // Sets a known password so tests can sign in as this user.
        users.resetUserPassword(id, "123456");
        return id;
    }
}
