/*
 * Exercises role administration with a custom org list, and the revision guard on a role's
 * permission set. The first test pages and picks the role, then switches its scope from 5 to 3 and
 * expects the custom org list to be cleared. It also shows that a role assigned to a user cannot
 * be deleted until the user is gone. The second test reads a revision, writes once with it, and
 * expects a second write with the same revision to raise ConflictException.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.query.RoleQuery;
import com.talvero.account.model.vo.RolePageVO;
import com.talvero.common.exception.ConflictException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.json.JsonMapper;

/** J20 and J21: roles with their data scope, and the revision-guarded permission set of a role. */
class RoleServiceTest extends AccountTestBase {

    /**
     * JsonMapper turns the query from JSON, so the date field is read the way a request body would
     * be.
     */
    @Autowired
    JsonMapper json;

    @Test
    void administersRolesWithCustomOrgs() {
        String org = org("0", "R");
        String id = role("R", 5, List.of(org));
        // As a client sends it, with a date-only bound.
        RoleQuery query = json.readValue("{\"keywords\":\"R" + tag + "\",\"startDate\":\"2024-01-01\"}", RoleQuery.class);
        assertThat(roles.getRolePage(query).getRecords()).singleElement()
                .extracting(RolePageVO::getId, RolePageVO::getDataScopeLabel).containsExactly(id, "自定义组织数据");
        assertThat(roles.getOptions(query).getRecords()).extracting(RolePageVO.Item::id).containsExactly(id);
        // getSelectedOptions resolves by code when the flag is true and by ID when it is false;
        // both calls must find the same role.
        assertThat(roles.getSelectedOptions(List.of("R" + tag), true)).extracting(RolePageVO.Item::id).containsExactly(id);
        assertThat(roles.getSelectedOptions(List.of(id), false)).extracting(RolePageVO.Item::code).containsExactly("R" + tag);

        RoleForm form = roles.getRoleForm(id);
        assertThat(form.getOrgIds()).containsExactly(org);
        form.setDataScope(3);
        assertThat(roles.updateRole(id, form)).isTrue();
        // Leaving scope 5 drops the stored org IDs, so getRoleOrgIds comes back empty.
        assertThat(roles.getRoleOrgIds(id)).isEmpty();
        String user = user("r", null, id);
        // Disabling the role does not detach it from the user, so the delete below is still
        // refused.
        assertThat(roles.updateRoleStatus(id, false) && !roles.getById(id).getIsEnable()).isTrue();
        assertThatThrownBy(() -> roles.deleteRoles(id)).hasMessageContaining("角色已分配用户");
        users.deleteUsers(user);
        roles.deleteRoles(id);
        assertThat(roles.getById(id)).isNull();
    }

    @Test
    void assignsPermissionsUnderARevision() {
        String id = role("P", 4, null);
        RoleForm.Permissions read = roles.getRolePermissions(id);
        roles.assignPermissionsToRole(id, new RoleForm.Permissions(read.revision(), List.of(USER_MENU)));
        // A successful write is expected to move the revision on, which is why the older revision
        // no longer matches.
        assertThat(roles.getRolePermissions(id).permissionIds()).containsExactly(USER_MENU);
        // A second write with the revision read before the first one is refused.
        assertThatThrownBy(() -> roles.assignPermissionsToRole(id, new RoleForm.Permissions(read.revision(), List.of())))
                .isInstanceOf(ConflictException.class);
    }
}
