/*
 * Checks which users and orgs each data-scope role lets its holder see, through the user page, the
 * org list, the export and the access check. One test builds org A with child A1, org B, a plain
 * user in each, and four viewers in A whose roles carry scopes 3, 2, 4 and 5. It then signs in as
 * each viewer in turn and compares the visible usernames with an exact list. Every query filters
 * on tag, so only rows made by this run are counted.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.account.model.query.OrgQuery;
import com.talvero.account.model.query.UserQuery;
import com.talvero.account.model.vo.OrgVO;
import com.talvero.account.model.vo.UserExportVO;
import com.talvero.account.model.vo.UserPageVO;
import com.talvero.account.service.UserRoleService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;

/** J24: what a user of each role scope sees of the users and orgs. */
class DataScopeTest extends AccountTestBase {

    @Autowired
    UserRoleService userRoles;

    @Test
    void eachScopeSeesOnlyItsUsers() {
        String a = org("0", "A");
        String a1 = org(a, "A1");
        String b = org("0", "B");
        user("ua", a);
        user("ua1", a1);
        String ub = user("ub", b);
        String org = user("vorg", a, role("ORG", 3, null));
        String sub = user("vsub", a, role("SUB", 2, null));
        String self = user("vself", a, role("SELF", 4, null));
        String custom = user("vcus", a, role("CUS", 5, List.of(b)));

        // The scope-3 viewer is expected to see users of A itself only: ua and the four viewers,
        // but neither ua1 in the child A1 nor ub in B.
        seesUsers(org, "ua", "vorg", "vsub", "vself", "vcus");
        assertThat(orgNames()).containsExactly("组织A" + tag);
        // ub lies outside this viewer's scope, so the access check must throw instead of
        // returning.
        assertThatThrownBy(() -> userRoles.checkUserAccess(List.of(ub))).isInstanceOf(AccessDeniedException.class);

        // Scope 2 adds the child org, so ua1 now appears, six users in all; the export below walks
        // the same scope and must also yield six.
        seesUsers(sub, "ua", "ua1", "vorg", "vsub", "vself", "vcus");
        List<UserExportVO> exported = new ArrayList<>();
        users.exportUsers(query(), exported::addAll);
        assertThat(exported).hasSize(6);

        // SELF: the users this user created.
        signIn(auth.getAuthInfoByUserId(self));
        // This user is made while vself is signed in, so it is the one user the SELF scope is
        // expected to show.
        user("own", null);
        seesUsers(self, "own");
        // The custom scope lists only org B, so the viewer sees ub alone and the org list holds
        // only B.
        seesUsers(custom, "ub");
        assertThat(orgNames()).containsExactly("组织B" + tag);
        // A user inside the custom scope passes the check even when the ID list repeats it.
        userRoles.checkUserAccess(List.of(ub, ub));
    }

    /**
     * Signs in as the viewer, reads one user page and requires both the tag-suffixed usernames and
     * the total to match names exactly, so any extra or missing user fails.
     */
    private void seesUsers(String viewer, String... names) {
        signIn(auth.getAuthInfoByUserId(viewer));
        var page = users.getUserPage(query());
        assertThat(page.getRecords()).extracting(UserPageVO::getUsername)
                .containsExactlyInAnyOrder(java.util.Arrays.stream(names).map(name -> name + tag).toArray(String[]::new));
        assertThat(page.getTotal()).isEqualTo(names.length);
    }

    private UserQuery query() {
        UserQuery query = new UserQuery();
        query.setKeywords(tag);
        return query;
    }

    private List<String> orgNames() {
        OrgQuery query = new OrgQuery();
        query.setKeywords(tag);
        return orgs.getList(query).stream().map(OrgVO::getName).toList();
    }
}
