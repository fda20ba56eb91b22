/*
 * Drives the code generator's settings for the frame_notice table: listing tables by keyword,
 * deriving defaults from the table's columns, saving the settings under a freshly made catalog,
 * reading the AI fill, and deleting. Saving must also create the generated menu and its four
 * buttons under the catalog, which the test checks with plain SQL through JdbcTemplate. The
 * catalog gets a random route path so that runs do not collide, and that path is how its ID is
 * found again.
 */
package com.talvero.codegen;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.IntegrationTest;
import com.talvero.account.model.form.PermissionForm;
import com.talvero.account.service.PermissionService;
import com.talvero.codegen.enums.FormTypeEnum;
import com.talvero.codegen.mapper.DatabaseMapper;
import com.talvero.codegen.model.form.GenConfigForm;
import com.talvero.codegen.model.query.TableQuery;
import com.talvero.codegen.model.vo.TablePageVO;
import com.talvero.codegen.service.GenTableService;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** J37: generator settings of a table of this database. */
class GenTableJobsTest extends IntegrationTest {

    /**
     * The column layout of this table drives every expected default below.
     */
    static final String TABLE = "frame_notice";

    @Autowired
    GenTableService genTables;

    @Autowired
    DatabaseMapper database;

    @Autowired
    PermissionService permissions;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Indexes the field configs by column name. Collectors.toMap throws IllegalStateException if
     * two configs share a column name.
     */
    static Map<String, GenConfigForm.FieldConfig> byColumn(GenConfigForm config) {
        return config.getFieldConfigs().stream()
                .collect(Collectors.toMap(GenConfigForm.FieldConfig::getColumnName, Function.identity()));
    }

    @Test
    void j37SettingsAreLoadedSavedAiFilledAndDeleted() {
        TableQuery query = new TableQuery();
        query.setKeywords("notice");
        // Tables are listed by a keyword on the name: both notice tables match and account_user
        // does not.
        assertThat(database.getTablePage(new Page<>(1, 50), query).getRecords())
                .extracting(TablePageVO::getTableName).contains(TABLE, "frame_user_notice").doesNotContain("account_user");

        // Defaults from the columns: names, Java types, lengths and required flags.
        GenConfigForm config = genTables.getGenTableFormData(TABLE);
        // A null id means nothing has been saved for the table yet, so the form is built from
        // column metadata.
        assertThat(config.getId()).isNull();
        // The entity name is the table name in Pascal case, so frame_notice gives FrameNotice.
        assertThat(config.getEntityName()).isEqualTo("FrameNotice");
        GenConfigForm.FieldConfig title = byColumn(config).get("title");
        assertThat(title.getFieldName()).isEqualTo("title");
        // The length 50 and the required flag 1 come from the definition of the title column.
        assertThat(title.getMaxLength()).isEqualTo(50);
        assertThat(title.getIsRequired()).isEqualTo(1);
        assertThat(byColumn(config).get("publish_time").getFieldType()).isEqualTo("LocalDateTime");
        assertThat(byColumn(config).get("id").getFieldSort()).isEqualTo(1);

        // Saved under a new catalog: the menu and its four buttons are made.
        PermissionForm catalog = new PermissionForm();
        catalog.setParentId("0");
        catalog.setName("生成测试");
        catalog.setKind("C");
        // A random eight-character suffix keeps the route path unique across runs, since it is the
        // key used to read the ID back.
        catalog.setRoutePath("gen-" + UUID.randomUUID().toString().substring(0, 8));
        catalog.setVisible(1);
        catalog.setSortNumber(99D);
        permissions.add(catalog);
        String parentId = jdbc.queryForObject("SELECT id FROM account_permission WHERE route_path = ?", String.class,
                catalog.getRoutePath());
        config.setBusinessName("通知");
        config.setParentPermissionId(parentId);
        // byColumn returns the same FieldConfig objects that config holds, so hiding content here
        // changes what is saved.
        byColumn(config).get("content").setIsShowInList(0);
        genTables.saveGenConfig(config);
        // The buttons are found as children of the FrameNotice menu under the new catalog. Their
        // perms are business:frame-notice followed by the four actions.
        assertThat(jdbc.queryForList("SELECT b.perm FROM account_permission m JOIN account_permission b ON b.parent_id = m.id"
                + " WHERE m.parent_id = ? AND m.route_name = 'FrameNotice'", String.class, parentId))
                .containsExactlyInAnyOrder("business:frame-notice:list", "business:frame-notice:add",
                        "business:frame-notice:update", "business:frame-notice:delete");

        GenConfigForm stored = genTables.getGenTableFormData(TABLE);
        assertThat(stored.getId()).isNotNull();
        assertThat(stored.getBusinessName()).isEqualTo("通知");
        // The saved flag reads back as 0 for content, while title keeps its default of 1.
        assertThat(byColumn(stored).get("content").getIsShowInList()).isZero();
        assertThat(byColumn(stored).get("title").getIsShowInList()).isEqualTo(1);

        // The AI stand-in answers with the example of the prompt.
        GenConfigForm filled = genTables.aiFillConfig(TABLE, "后台通知公告管理");
        // The fill for this description is expected to set the business name, the query flag on
        // title, a radio form type for level and a dict type for type.
        assertThat(filled.getBusinessName()).isEqualTo("通知公告");
        assertThat(byColumn(filled).get("title").getIsShowInQuery()).isEqualTo(1);
        assertThat(byColumn(filled).get("level").getFormType()).isEqualTo(FormTypeEnum.RADIO);
        assertThat(byColumn(filled).get("type").getDictType()).isEqualTo("notice_type");

        genTables.deleteGenConfig(TABLE);
        assertThat(genTables.getGenTableFormData(TABLE).getId()).isNull();
        // stored supplies the table ID, because config's id was null when it was read. No column
        // rows may remain under that ID.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM codegen_table_column WHERE table_id = ?", Long.class,
                stored.getId())).isZero();
    }
}
