/*
 * Hand-written Spring implementation of FormConverter that copies the same nine properties in each
 * direction between FormDefinition and FormDefinitionForm. Each method builds a fresh object and
 * returns null for null input. Properties outside these nine are never touched.
 */
package com.talvero.form.converter;

import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.form.FormDefinitionForm;

import org.springframework.stereotype.Component;

@Component
public class FormConverterImpl implements FormConverter {
    @Override
    public FormDefinitionForm toForm(FormDefinition entity) {
        // A null entity maps to null rather than to an empty form.
        if (entity == null) return null;

        FormDefinitionForm formDefinitionForm = new FormDefinitionForm();

        // Revision and id travel with the form, so a later toEntity can carry them back onto the
        // entity.
        formDefinitionForm.setRevision(entity.getRevision());
        formDefinitionForm.setId(entity.getId());
        formDefinitionForm.setFormKey(entity.getFormKey());
        formDefinitionForm.setFormName(entity.getFormName());
        formDefinitionForm.setDescription(entity.getDescription());
        formDefinitionForm.setFormJson(entity.getFormJson());
        formDefinitionForm.setOptionsJson(entity.getOptionsJson());
        formDefinitionForm.setIsPublic(entity.getIsPublic());
        formDefinitionForm.setCategory(entity.getCategory());

        return formDefinitionForm;
    }

    @Override
    public FormDefinition toEntity(FormDefinitionForm form) {
        // A null form maps to null, so callers must check before saving.
        if (form == null) return null;

        // Only the copied fields are set on this new entity. Status, version, permissionId and
        // every inherited audit field stay at their defaults, matching the ignored targets in the
        // interface.
        FormDefinition formDefinition = new FormDefinition();

        formDefinition.setId(form.getId());
        formDefinition.setRevision(form.getRevision());
        formDefinition.setFormKey(form.getFormKey());
        formDefinition.setFormName(form.getFormName());
        formDefinition.setDescription(form.getDescription());
        formDefinition.setFormJson(form.getFormJson());
        formDefinition.setOptionsJson(form.getOptionsJson());
        formDefinition.setIsPublic(form.getIsPublic());
        formDefinition.setCategory(form.getCategory());

        return formDefinition;
    }
}
