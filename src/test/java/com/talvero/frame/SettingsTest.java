/*
 * Runs one setting through add, a refused duplicate, a keyword page, an edit and a delete as the
 * root admin. The edit starts from a form read back from the service, because that form carries
 * the revision the update must match; a successful update raises it from 0 to 1.
 */
package com.talvero.frame;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.frame.model.form.ConfigForm;
import com.talvero.frame.model.query.ConfigQuery;
import com.talvero.frame.model.vo.ConfigVO;
import com.talvero.frame.service.ConfigService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

/** J25: settings are added, listed, edited under their revision and deleted. */
class SettingsTest extends SignedInTest {

    @Autowired
    ConfigService configs;

    @Test
    void settingsLifeCycle() {
        loginAs(ADMIN, "ROOT");
        configs.add(form("j25.colour", "blue"));
        // A second setting under the same key is refused by the unique key.
        assertThatThrownBy(() -> configs.add(form("j25.colour", "red"))).isInstanceOf(DuplicateKeyException.class);

        ConfigQuery query = new ConfigQuery();
        // The key prefix "j25.col" is expected to match only the setting just added, so get(0) is
        // that setting.
        query.setKeywords("j25.col");
        ConfigVO row = configs.getPage(query).getRecords().get(0);
        assertThat(row.getConfigValue()).isEqualTo("blue");

        ConfigForm edit = configs.getForm(row.getId());
        // A new setting starts at revision 0.
        assertThat(edit.getRevision()).isZero();
        edit.setConfigValue("green");
        configs.update(row.getId(), edit);
        ConfigForm edited = configs.getForm(row.getId());
        assertThat(edited.getConfigValue()).isEqualTo("green");
        assertThat(edited.getRevision()).isEqualTo(1L);

        assertThat(configs.delete(row.getId())).isTrue();
        // After the delete, the same keyword finds no rows at all.
        assertThat(configs.getPage(query).getTotal()).isZero();
    }

    /**
     * The name is built from the key, so each test key also gives a distinct name.
     */
    static ConfigForm form(String key, String value) {
        ConfigForm form = new ConfigForm();
        form.setConfigName("J25 " + key);
        form.setConfigKey(key);
        form.setConfigValue(value);
        return form;
    }
}
