/*
 * Switches the data audit on with a test property, adds a setting and then updates it through
 * ConfigService, and reads the audit rows back through DataAuditService. The rows are filtered to
 * the new setting's id, so audits left by other tests do not matter. The test expects them newest
 * first: the update's Modified row comes before the insert's Added row. The detail of the Modified
 * row carries both JSON snapshots of the entity.
 */
package com.talvero.trace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.common.base.BaseQuery;
import com.talvero.common.exception.BusinessException;
import com.talvero.frame.SignedInTest;
import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.query.ConfigQuery;
import com.talvero.frame.service.ConfigService;
import com.talvero.trace.model.entity.DataAudit;
import com.talvero.trace.service.DataAuditService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** J30: with the data audit on, mapper writes through a service leave audit rows that the page and detail read. */
@TestPropertySource(properties = "trace.data-audit.enabled=true")
class DataAuditTest extends SignedInTest {

    @Autowired
    ConfigService configs;
    @Autowired
    DataAuditService audits;

    @Test
    void mapperWritesLeaveTheirAuditRows() {
        loginAs(ADMIN, "ROOT");
        ConfigForm form = new ConfigForm();
        form.setConfigName("J30 审计");
        form.setConfigKey("j30.audited");
        form.setConfigValue("before");
        configs.add(form);
        ConfigQuery query = new ConfigQuery();
        query.setKeywords("j30.audited");
        String id = configs.getPage(query).getRecords().get(0).getId();
        ConfigForm edit = configs.getForm(id);
        edit.setConfigValue("after");
        configs.update(id, edit);

        // An empty BaseQuery gives a single default page, and the test relies on both of this
        // setting's rows being on it.
        List<DataAudit> rows = audits.getPage(new BaseQuery()).getRecords().stream()
                .filter(audit -> id.equals(audit.getEntityId())).toList();
        assertThat(rows).extracting(DataAudit::getEntityState).containsExactly("Modified", "Added");
        assertThat(rows.get(0).getTableName()).isEqualTo("frame_config");
        // The audit row records the signed-in admin as the user who made the change.
        assertThat(rows.get(0).getUserId()).isEqualTo(ADMIN);
        DataAudit modified = audits.getDetail(rows.get(0).getId());
        // The write comes from a direct service call, and its action is expected as internal:
        // followed by the table name.
        assertThat(modified.getCurrentAction()).isEqualTo("internal:frame_config");
        assertThat(modified.getOriginalValue()).contains("\"configValue\":\"before\"");
        assertThat(modified.getCurrentValue()).contains("\"configValue\":\"after\"");
        // An id with no audit row is refused with a BusinessException.
        assertThatThrownBy(() -> audits.getDetail("missing")).isInstanceOf(BusinessException.class);
    }
}
