/*
 * Builds a small org tree, A over B over C plus a second root D, and checks the tree view, the
 * option lists, moving a subtree and deleting a branch. Moving B under D must rewrite the tree
 * path of C. Deleting D must be refused while a user sits in C, and once that user is gone it must
 * remove D, B and C together.
 */
package com.talvero.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.query.OrgQuery;
import com.talvero.account.model.vo.OrgVO;
import com.talvero.common.model.Option;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J22: the organisation tree. */
class OrgServiceTest extends AccountTestBase {

    @Test
    void keepsTheTreeAndMovesSubtrees() {
        String a = org("0", "A");
        String b = org(a, "B");
        String c = org(b, "C");
        String d = org("0", "D");
        OrgQuery query = new OrgQuery();
        query.setKeywords(tag);
        List<OrgVO> tree = orgs.getList(query);
        assertThat(tree).extracting(OrgVO::getId).containsExactlyInAnyOrder(a, d);
        // This relies on A being the first root returned; A's grandchildren must be just C.
        assertThat(tree.get(0).getChildren().get(0).getChildren()).extracting(OrgVO::getId).containsExactly(c);
        // Here the options list A and D but not B, so B is expected not to appear at this level.
        assertThat(orgs.getOptions()).extracting(Option::getValue).contains(a, d).doesNotContain(b);
        assertThat(orgs.getChildren(a)).singleElement().satisfies(option -> {
            assertThat(option.getValue()).isEqualTo(b);
            assertThat(option.getLeaf()).isFalse();
        });
        // B has the child C and so is not a leaf; C has no children and is one.
        assertThat(orgs.getChildren(b)).singleElement().extracting(Option::getLeaf).isEqualTo(true);
        assertThat(orgs.getSelectedOptions(List.of(c))).extracting(Option::getLabel).containsExactly("组织C" + tag);

        // Moving b under d carries c along.
        OrgForm form = orgs.getForm(b);
        form.setParentId(d);
        orgs.update(b, form);
        // A tree path lists the ancestors from root 0, so after the move C's path is 0, then D,
        // then B.
        assertThat(orgs.getById(c).getTreePath()).isEqualTo("0," + d + "," + b);

        String user = user("o", c);
        assertThatThrownBy(() -> orgs.delete(d)).hasMessageContaining("仍有关联用户");
        users.deleteUsers(user);
        assertThat(orgs.delete(d)).isTrue();
        assertThat(orgs.listByIds(List.of(b, c, d))).isEmpty();
    }
}
