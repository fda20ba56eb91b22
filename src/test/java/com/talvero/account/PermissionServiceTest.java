/*
 * Covers permission entries of kinds C and M: the tree list, kind-filtered options, route building
 * per role, generated CRUD buttons, the AI fill suggestion, and deleting a subtree that a role
 * still holds. A catalog with one page menu is built through the form and add helpers, and the
 * page is then edited. Routes are read as admin, as a user whose role holds the catalog and the
 * menu, and as a user with no role. The codegen path saves the same menu twice to prove the
 * buttons are not duplicated. The test ends by deleting the catalog.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;

import com.talvero.account.model.dto.PermissionCreateDTO;
import com.talvero.account.model.entity.Permission;
import com.talvero.account.model.entity.RolePermission;
import com.talvero.account.model.form.PermissionAiFillForm;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.model.form.RoleForm;
import com.talvero.account.model.query.PermissionQuery;
import com.talvero.account.model.vo.PermissionVO;
import com.talvero.account.model.vo.RouteVO;
import com.talvero.account.service.PermissionService;
import com.talvero.account.service.RolePermissionService;
import com.talvero.common.model.KeyValue;
import com.talvero.common.model.Option;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J23: menus, routes by role, codegen menus, the AI fill, deletion of a menu a role holds. */
class PermissionServiceTest extends AccountTestBase {

    @Autowired
    PermissionService permissions;
    @Autowired
    RolePermissionService rolePermissions;

    @Test
    void keepsMenusRoutesAndCodegenMenus() {
        String catalog = add(form("0", "C", "Cat"));
        PermissionForm page = form(catalog, "M", "Page");
        page.setParams(List.of(new KeyValue("k", "v")));
        // With generateCrudButtons on, saving the menu also makes four button children whose perms
        // are the prefix followed by :list, :add, :update and :delete, which is what crud builds.
        page.setGenerateCrudButtons(true);
        page.setButtonPermPrefix("t:" + tag);
        String menu = add(page);
        // getList returns the roots, so the catalog is picked out by ID. Its first child is the
        // menu, and the menu's children are the buttons.
        PermissionVO tree = permissions.getList(new PermissionQuery()).stream()
                .filter(vo -> vo.getId().equals(catalog)).findFirst().orElseThrow();
        assertThat(tree.getChildren().get(0).getChildren()).extracting(PermissionVO::getPerm).containsExactly(crud("t:" + tag));
        // Options filtered to kinds C and M show the menu under the catalog and leave the buttons
        // out.
        assertThat(permissions.getOptions(List.of("C", "M"))).filteredOn(option -> option.getValue().equals(catalog))
                .singleElement().satisfies(option -> assertThat(option.getChildren()).extracting(Option::getValue).containsExactly(menu));
        PermissionForm stored = permissions.getForm(menu);
        assertThat(stored.getParams()).extracting(KeyValue::getValue).containsExactly("v");
        stored.setName("改名" + tag);
        // Setting visible to 0 is what makes the menu's route come out hidden further down.
        assertThat(permissions.update(menu, stored) && permissions.updateVisible(menu, 0)).isTrue();

        // Routes: ROOT gets every enabled menu, others what their roles hold, without buttons.
        assertThat(permissions.getRoutes()).extracting(route -> route.getMeta().getTitle()).contains("系统管理", "Cat" + tag);
        String role = role("M", 4, null);
        roles.assignPermissionsToRole(role, new RoleForm.Permissions(roles.getRolePermissions(role).revision(), List.of(catalog, menu)));
        String holder = user("m", null, role);
        String roleless = user("n", null);
        signIn(auth.getAuthInfoByUserId(holder));
        // The holder's role holds only the catalog and the menu, so exactly one top route is
        // expected, with the page as its only child.
        RouteVO route = permissions.getRoutes().get(0);
        assertThat(permissions.getRoutes()).hasSize(1);
        assertThat(route.getChildren()).singleElement().satisfies(child -> {
            assertThat(child.getName()).isEqualTo("Page" + tag);
            assertThat(child.getMeta().getHidden()).isTrue();
            // Params stored as key-value pairs come back in the route meta as a map.
            assertThat(child.getMeta().getParams()).isEqualTo(Map.of("k", "v"));
            assertThat(child.getChildren()).isEmpty();
        });
        signIn(auth.getAuthInfoByUserId(roleless));
        // A user with no role gets no routes at all.
        assertThat(permissions.getRoutes()).isEmpty();
        // The rest of the test runs signed in as admin again.
        signInAdmin();

        // A codegen menu gets its four buttons once, however often it is saved.
        PermissionCreateDTO generated = new PermissionCreateDTO("生成" + tag, "Gen" + tag, "biz", "biz:" + tag);
        permissions.addForCodegen(catalog, generated);
        permissions.addForCodegen(catalog, generated);
        // one() fails when more than one row matches, so this lookup also checks that the second
        // addForCodegen call made no second menu.
        String genMenu = permissions.lambdaQuery().eq(Permission::getRouteName, "Gen" + tag).one().getId();
        assertThat(permissions.lambdaQuery().eq(Permission::getParentId, genMenu).list()).extracting(Permission::getPerm)
                .containsExactlyInAnyOrder(crud("biz:" + tag));

        PermissionAiFillForm ai = new PermissionAiFillForm();
        ai.setName("通知公告");
        ai.setParentId(catalog);
        // The fill is expected to suggest frame:notice:list as the perm for this name under this
        // parent.
        assertThat(permissions.aiFill(ai).getPerm()).isEqualTo("frame:notice:list");

        // Deleting the catalog a role holds removes the subtree and the role's links.
        assertThat(permissions.delete(catalog)).isTrue();
        assertThat(permissions.listByIds(List.of(catalog, menu, genMenu))).isEmpty();
        // After the delete, the role has no link rows left at all.
        assertThat(rolePermissions.lambdaQuery().eq(RolePermission::getRoleId, role).count()).isZero();
    }

    /**
     * Builds the four button perms, for example "biz:x" gives biz:x:list, biz:x:add, biz:x:update
     * and biz:x:delete.
     */
    private static String[] crud(String prefix) {
        return new String[] {prefix + ":list", prefix + ":add", prefix + ":update", prefix + ":delete"};
    }

    /**
     * A catalog (kind C) gets the Layout component and any other kind gets a test/ path. The name,
     * route name and route path all carry tag, so add can find the row again by route name.
     */
    private PermissionForm form(String parentId, String kind, String name) {
        PermissionForm form = new PermissionForm();
        form.setParentId(parentId);
        form.setKind(kind);
        form.setName(name + tag);
        form.setRouteName(name + tag);
        form.setRoutePath(name.toLowerCase() + tag);
        form.setComponent("C".equals(kind) ? "Layout" : "test/" + name);
        form.setVisible(1);
        return form;
    }

    /**
     * Looks the saved row up by its route name, which tag makes unique to this run; one() fails if
     * two rows share it.
     */
    private String add(PermissionForm form) {
        permissions.add(form);
        return permissions.lambdaQuery().eq(Permission::getRouteName, form.getRouteName()).one().getId();
    }
}
