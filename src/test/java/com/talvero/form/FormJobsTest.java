/*
 * Covers form definitions and their data through FormDefinitionService and FormDataService:
 * drafting, editing with stale-revision detection, publishing with snapshots, disabling and
 * deletion, render access by menu role or public flag, the generated menu entry, AI rule
 * generation, and the submission, browsing, editing, removal and Excel export of data. The helpers
 * make a fresh draft or published form with a unique key and a fresh role, so tests share no rows.
 * Current users are switched with loginAs and cleared through SecurityContextHolder for the
 * anonymous public paths.
 */
package com.talvero.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.json.JSONUtil;
import cn.idev.excel.FastExcel;

import com.talvero.IntegrationTest;
import com.talvero.account.mapper.RoleMapper;
import com.talvero.account.model.entity.Role;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.exception.RateLimitException;
import com.talvero.common.model.Option;
import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.form.FormDefinitionForm;
import com.talvero.form.model.form.FormPermissionForm;
import com.talvero.form.model.query.FormDataQuery;
import com.talvero.form.model.query.FormDefinitionQuery;
import com.talvero.form.model.vo.FormDataVO;
import com.talvero.form.model.vo.FormPermissionVO;
import com.talvero.form.service.FormDataService;
import com.talvero.form.service.FormDefinitionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;

/** J32–J36: form definitions, rendering, menu, AI rules and submitted data. */
class FormJobsTest extends IntegrationTest {

    /**
     * Two fields: name is required and age must be an integer; the data and export tests rely on
     * these titles and rules.
     */
    static final String RULES = """
            [{"type":"input","field":"name","title":"姓名","validate":[{"required":true,"message":"请输入姓名"}]},
             {"type":"inputNumber","field":"age","title":"年龄","validate":[{"type":"integer"}]}]""";

    @Autowired
    FormDefinitionService definitions;

    @Autowired
    FormDataService data;

    @Autowired
    RoleMapper roles;

    @Autowired
    JdbcTemplate jdbc;



    /** A new draft form with a unique key; returns its id. */
    FormDefinition draft(String category, int isPublic) {
        FormDefinitionForm form = new FormDefinitionForm();
        // t_ plus the first 12 hex digits of a dashless random UUID gives each call its own key.
        form.setFormKey("t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        form.setFormName("入职登记");
        form.setDescription("新员工信息");
        form.setFormJson(RULES);
        form.setOptionsJson("{\"size\":\"small\"}");
        form.setIsPublic(isPublic);
        form.setCategory(category);
        // The form is read back by its key because saveFormDefinition returns only a boolean.
        assertThat(definitions.saveFormDefinition(form)).isTrue();
        return definitions.getByFormKey(form.getFormKey());
    }

    FormDefinition published(String category, int isPublic) {
        // Publishing always starts from a fresh draft.
        FormDefinition form = draft(category, isPublic);
        assertThat(definitions.publishFormDefinition(form.getId())).isTrue();
        // Read again after publishing so the returned object carries the new status and version.
        return definitions.getFormDefinition(form.getId());
    }

    /**
     * Inserts a role with a random code and returns the id that insert fills in; roleCode maps it
     * back, because loginAs takes role codes.
     */
    String newRole() {
        Role role = new Role();
        role.setCode("FORM_FILLER_" + UUID.randomUUID().toString().substring(0, 8));
        role.setName(role.getCode());
        role.setDataScope(4);
        roles.insert(role);
        return role.getId();
    }

    String roleCode(String roleId) {
        return roles.selectById(roleId).getCode();
    }

    @Test
    void j32DefinitionsAreEditedPublishedDisabledAndDeleted() {
        FormDefinition form = draft("normal", 0);
        FormDefinitionQuery query = new FormDefinitionQuery();
        query.setKeywords(form.getFormKey());
        // The keyword query on the unique key must return just this row, with status 0 for a
        // draft.
        assertThat(definitions.getFormDefinitionPage(query).getRecords())
                .singleElement().satisfies(row -> assertThat(row.getStatus()).isZero());

        FormDefinitionForm edit = definitions.getFormDefinitionForm(form.getId());
        edit.setFormName("入职登记表");
        assertThat(definitions.updateFormDefinition(form.getId(), edit)).isTrue();
        // The same revision a second time is stale.
        assertThatThrownBy(() -> definitions.updateFormDefinition(form.getId(), edit)).isInstanceOf(ConflictException.class);

        definitions.publishFormDefinition(form.getId());
        // Read again so the revision is current; reusing edit would be refused as stale.
        FormDefinitionForm rules = definitions.getFormDefinitionForm(form.getId());
        rules.setFormJson(RULES.replace("年龄", "周岁"));
        definitions.updateFormDefinition(form.getId(), rules);
        FormDefinition current = definitions.getFormDefinition(form.getId());
        // After publishing, saving changed rules brings the version to 3 and leaves two snapshots,
        // as the count below checks.
        assertThat(current.getVersion()).isEqualTo(3);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM form_snapshot WHERE form_id = ?", Long.class, form.getId())).isEqualTo(2L);

        // Disabling writes the status only: the description and options stay.
        definitions.disableFormDefinition(form.getId());
        current = definitions.getFormDefinition(form.getId());
        // -1 is the status a disabled form carries.
        assertThat(current.getStatus()).isEqualTo(-1);
        assertThat(current.getFormName()).isEqualTo("入职登记表");
        assertThat(current.getDescription()).isEqualTo("新员工信息");
        assertThat(current.getOptionsJson()).contains("small");

        definitions.removeFormDefinition(List.of(form.getId()));
        assertThat(definitions.getFormDefinition(form.getId())).isNull();
        // Removing the form also deletes its snapshots.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM form_snapshot WHERE form_id = ?", Long.class, form.getId())).isZero();
    }

    @Test
    void j33RenderingFollowsStatusMenuRolesAndPublicFlag() {
        // Published and public, so both the role path and the anonymous path can render it.
        FormDefinition form = published("normal", 1);
        String filler = newRole();
        FormPermissionForm menu = new FormPermissionForm();
        menu.setPermissionName("入职登记");
        menu.setRoleIds(List.of(filler));
        // Creates the form's menu entry and grants it to the new role.
        definitions.saveFormPermission(form.getId(), menu);

        loginAs("filler", roleCode(filler));
        assertThat(definitions.getFormRender(form.getFormKey()).getFormJson()).contains("姓名");
        assertThat(definitions.getFillableForm(form.getFormKey()).getId()).isEqualTo(form.getId());
        loginAs("guest", "GUEST");
        // GUEST holds no grant on the menu, so the logged-in render is denied even though the form
        // is public.
        assertThatThrownBy(() -> definitions.getFormRender(form.getFormKey())).isInstanceOf(AccessDeniedException.class);
        // With no user at all only the public render applies; a form published once shows version
        // 2.
        SecurityContextHolder.clearContext();
        assertThat(definitions.getPublicFormRender(form.getFormKey()).getVersion()).isEqualTo(2);

        FormDefinition drafted = draft("normal", 1);
        // A public draft is still refused, because the public render needs a published form.
        assertThatThrownBy(() -> definitions.getPublicFormRender(drafted.getFormKey())).isInstanceOf(BusinessException.class);
        FormDefinition workflow = published("workflow", 0);
        // Only published forms of the workflow category are offered, so the normal form and the
        // draft are absent.
        assertThat(definitions.listWorkflowFormOptions()).extracting(Option::getValue)
                .contains(workflow.getFormKey()).doesNotContain(form.getFormKey(), drafted.getFormKey());
    }

    @Test
    void j34MenuIsMadeUnderTheFormCenterAndGrantedWithItsCatalogs() {
        FormDefinition form = published("normal", 0);
        String filler = newRole();
        FormPermissionForm menu = new FormPermissionForm();
        menu.setPermissionName("访客登记");
        menu.setRoleIds(List.of(filler));
        assertThat(definitions.saveFormPermission(form.getId(), menu)).isTrue();

        FormPermissionVO saved = definitions.getFormPermission(form.getId());
        assertThat(saved.getPermissionName()).isEqualTo("访客登记");
        assertThat(saved.getRoleIds()).containsExactly(filler);
        // The menu's parent is the permission whose route_path is center.
        assertThat(jdbc.queryForObject("SELECT c.route_path FROM account_permission c WHERE c.id = ?",
                String.class, saved.getParentId())).isEqualTo("center");
        // The menu's params carry the form key, which links the menu to its form.
        assertThat(jdbc.queryForObject("SELECT params FROM account_permission WHERE id = ?", String.class,
                saved.getPermissionId())).contains(form.getFormKey());
        // The role also holds the form center and the seeded form catalog above it.
        assertThat(jdbc.queryForList("SELECT p.code FROM account_role_permission rp JOIN account_permission p"
                + " ON p.id = rp.permission_id WHERE rp.role_id = ?", String.class, filler)).contains("form");

        // Renaming keeps the menu and the form's description; no roles empties the grant.
        menu.setPermissionName("来访登记");
        // An empty role list removes every grant on the menu.
        menu.setRoleIds(List.of());
        definitions.saveFormPermission(form.getId(), menu);
        FormPermissionVO renamed = definitions.getFormPermission(form.getId());
        assertThat(renamed.getPermissionId()).isEqualTo(saved.getPermissionId());
        assertThat(renamed.getPermissionName()).isEqualTo("来访登记");
        assertThat(renamed.getRoleIds()).isEmpty();
        assertThat(definitions.getFormDefinition(form.getId()).getDescription()).isEqualTo("新员工信息");
    }

    @Test
    void j35AiRulesAreGeneratedAndValidated() {
        // The reply is parsed as a JSON array, and only the field names and their order are
        // checked.
        String rules = definitions.aiGenerateRule("员工信息采集：姓名必填，年龄为整数，选择部门");
        assertThat(JSONUtil.parseArray(rules).stream().map(rule -> JSONUtil.parseObj(rule).getStr("field")))
                .containsExactly("name", "age", "department");
    }

    @Test
    void j36DataIsSubmittedBrowsedEditedRemovedAndExported() throws Exception {
        FormDefinition form = published("normal", 1);
        String key = form.getFormKey();
        // The admin's real id lets createBy be compared with it and a creator name be resolved.
        String adminId = jdbc.queryForObject("SELECT id FROM account_user WHERE username = 'admin'", String.class);
        loginAs(adminId, "ROOT");
        // The unknown extra key is accepted but not stored, as the browse step shows.
        assertThat(data.saveFormData(key, Map.of("name", "张三", "age", 30, "extra", "dropped"))).isTrue();
        // A string with a fraction breaks the integer rule on age, and the message names the field
        // by its title.
        assertThatThrownBy(() -> data.saveFormData(key, Map.of("name", "李四", "age", "2.5")))
                .isInstanceOf(BusinessException.class).hasMessage("「年龄」数据类型非法");
        // The workflow save returns the new record's id, which is removed below.
        String workflowId = data.saveWorkflowFormData(key, Map.of("name", "王五"));
        SecurityContextHolder.clearContext();
        // Ten anonymous submissions from the same address pass, and the eleventh is rate-limited.
        for (int i = 0; i < 10; i++) {
            assertThat(data.savePublicFormData(key, Map.of("name", "访客" + i), "203.0.113.7")).isTrue();
        }
        assertThatThrownBy(() -> data.savePublicFormData(key, Map.of("name", "访客10"), "203.0.113.7"))
                .isInstanceOf(RateLimitException.class);

        FormDataQuery all = new FormDataQuery();
        // A page size of 20 holds all 12 rows, so the search below sees every record.
        all.setPageSize(20);
        var page = data.getFormDataPage(key, all);
        // 12 = one user save + one workflow save + ten public saves; the refused submissions add
        // nothing.
        assertThat(page.getTotal()).isEqualTo(12);
        List<FormDataVO> rows = page.getRecords();
        FormDataVO mine = rows.stream().filter(row -> row.getDataJson().contains("张三")).findFirst().orElseThrow();
        assertThat(mine.getCreateByName()).isNotBlank();
        assertThat(mine.getDataJson()).doesNotContain("extra");
        // The detail read by form key also carries the form's rules, used to label the fields.
        FormDataVO detail = data.getFormDataDetail(key, mine.getId());
        assertThat(detail.getFormJson()).contains("年龄");
        assertThat(detail.getCreateBy()).isEqualTo(adminId);

        data.updateFormData(mine.getId(), Map.of("name", "张三丰", "age", 31));
        assertThat(data.getFormDataDetail(mine.getId()).getDataJson()).contains("张三丰");
        // Takes the form key and record ids; afterwards the lookup by id returns null.
        data.removeFormData(key, List.of(workflowId));
        assertThat(data.getFormDataDetail(workflowId)).isNull();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unfiltered FormDataQuery exports every remaining row to the stream.
        data.exportData(key, new FormDataQuery(), out);
        // headRowNumber(0) reads the header as data, so row 0 holds the column titles, each field
        // title followed by its key in brackets.
        List<Map<Integer, String>> sheet = FastExcel.read(new ByteArrayInputStream(out.toByteArray()))
                .sheet(0).headRowNumber(0).doReadSync();
        assertThat(sheet.get(0).values()).startsWith("记录ID", "姓名 [name]", "年龄 [age]");
        // 12 rows = the header + 11 records, the 12 submitted minus the removed workflow record.
        assertThat(sheet).hasSize(12);
        // Column 1 holds the name, so the edited value shows there.
        assertThat(sheet).anySatisfy(row -> assertThat(row.get(1)).isEqualTo("张三丰"));
    }
}
