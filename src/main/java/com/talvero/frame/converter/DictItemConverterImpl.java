/*
 * Implements DictItemConverter by copying the same seven properties in both directions, with null
 * input giving null output.
 */
package com.talvero.frame.converter;

import com.talvero.frame.model.entity.DictItem;
import com.talvero.frame.model.form.DictItemForm;

import org.springframework.stereotype.Component;

@Component
public class DictItemConverterImpl implements DictItemConverter {
   @Override
   public DictItemForm toForm(DictItem dictItem) {
      if (dictItem == null) {
         return null;
      } else {
         DictItemForm dictItemForm = new DictItemForm();
         // The form gets only these seven properties; its dictCode stays at its default, as the
         // interface's ignore rule requires.
         dictItemForm.setRevision(dictItem.getRevision());
         dictItemForm.setId(dictItem.getId());
         dictItemForm.setValue(dictItem.getValue());
         dictItemForm.setLabel(dictItem.getLabel());
         dictItemForm.setSortNumber(dictItem.getSortNumber());
         dictItemForm.setIsEnable(dictItem.getIsEnable());
         dictItemForm.setTagType(dictItem.getTagType());
         return dictItemForm;
      }
   }

   @Override
   public DictItem toEntity(DictItemForm formData) {
      if (formData == null) {
         return null;
      } else {
         // The new entity starts empty and only the seven shared properties are set. Its audit
         // fields, deletion flag, dictId and the other ignored properties stay at their defaults
         // for the caller to fill in.
         DictItem dictItem = new DictItem();
         dictItem.setId(formData.getId());
         dictItem.setSortNumber(formData.getSortNumber());
         dictItem.setIsEnable(formData.getIsEnable());
         dictItem.setRevision(formData.getRevision());
         dictItem.setLabel(formData.getLabel());
         dictItem.setValue(formData.getValue());
         dictItem.setTagType(formData.getTagType());
         return dictItem;
      }
   }
}
