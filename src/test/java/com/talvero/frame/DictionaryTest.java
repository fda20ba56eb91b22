/*
 * Drives one dictionary through its whole life as the root admin. It first checks the seeded
 * gender options, then inserts a dictionary straight through the mapper, then adds, pages, edits,
 * disables and deletes its items through the item service. The stale-form step needs the first
 * update to move the item's revision past the one the form still holds, so the second update of
 * that same form must fail with a conflict and leave the first edit in place.
 */
package com.talvero.frame;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.common.exception.ConflictException;
import com.talvero.frame.mapper.DictMapper;
import com.talvero.frame.model.entity.Dict;
import com.talvero.frame.model.form.DictItemForm;
import com.talvero.frame.model.query.DictItemQuery;
import com.talvero.frame.model.query.DictQuery;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.model.vo.DictItemPageVO;
import com.talvero.frame.model.vo.DictPageVO;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.frame.service.DictItemService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J26: dictionary items are added, listed, edited under their revision and deleted; options come by code. */
class DictionaryTest extends SignedInTest {

    @Autowired
    DictItemService items;
    @Autowired
    DictMapper dicts;

    @Test
    void dictionaryItemsLifeCycle() {
        loginAs(ADMIN, "ROOT");
        // The seeded gender dictionary is expected to give exactly these three option values, in
        // this order.
        assertThat(items.getDictItems("gender")).extracting(DictItemOptionVO::getValue)
                .containsExactly("Unknown", "Male", "Female");

        Dict dict = new Dict();
        dict.setName("J26 颜色");
        dict.setDictCode("j26_colour");
        // The dictionary goes in through the mapper, so the items saved below have an existing
        // dictionary code to belong to.
        dicts.insert(dict);
        DictQuery dictQuery = new DictQuery();
        dictQuery.setKeywords("J26");
        // The keyword "J26" matches this dictionary's name, so it is expected to be the only row
        // on a first page of ten.
        assertThat(dicts.getDictPage(new Page<>(1, 10), dictQuery).getRecords()).extracting(DictPageVO::getDictCode)
                .containsExactly("j26_colour");

        // Red is saved first but gets sort 2.0 and blue gets 1.0, so the page below is expected to
        // list blue before red.
        items.saveDictItem(item("red", "红", 2.0));
        items.saveDictItem(item("blue", "蓝", 1.0));
        DictItemQuery query = new DictItemQuery();
        query.setDictCode("j26_colour");
        assertThat(items.getDictItemPage(query).getRecords()).extracting(DictItemPageVO::getValue).containsExactly("blue", "red");
        // The label keyword narrows the page to the red item, which makes get(0) red.
        query.setKeywords("红");
        DictItemPageVO red = items.getDictItemPage(query).getRecords().get(0);
        assertThat(red.getLabel()).isEqualTo("红");
        // item() never sets isEnable, so a saved item is expected to start enabled.
        assertThat(red.getIsEnable()).isTrue();

        DictItemForm form = items.getDictItemForm("j26_colour", red.getId());
        form.setLabel("深红");
        form.setIsEnable(false);
        // This update succeeds and disables the item, which also takes it out of the options
        // checked below.
        items.updateDictItem(form);
        // The form read before that edit carries a stale revision.
        form.setLabel("浅红");
        assertThatThrownBy(() -> items.updateDictItem(form)).isInstanceOf(ConflictException.class);
        // The refused update changed nothing, so the label is still the one from the first edit.
        assertThat(items.getDictItemForm("j26_colour", red.getId()).getLabel()).isEqualTo("深红");
        // A disabled item is no option.
        assertThat(items.getDictItems("j26_colour")).extracting(DictItemOptionVO::getValue).containsExactly("blue");

        items.deleteDictItemByIds("j26_colour", red.getId());
        // The keyword is cleared so the page lists every remaining item of the dictionary, and
        // only blue is left.
        query.setKeywords(null);
        assertThat(items.getDictItemPage(query).getRecords()).extracting(DictItemPageVO::getValue).containsExactly("blue");
    }

    /**
     * Builds an item form that always belongs to j26_colour and leaves isEnable unset.
     */
    static DictItemForm item(String value, String label, double sort) {
        DictItemForm form = new DictItemForm();
        form.setDictCode("j26_colour");
        form.setValue(value);
        form.setLabel(label);
        form.setSortNumber(sort);
        return form;
    }
}
