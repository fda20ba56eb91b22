/*
 * MapStruct mapping contract between the FormDefinition entity and the FormDefinitionForm input
 * object, exposed as a Spring bean. Because unmapped target properties are an ERROR, every
 * property of a target must be mapped or explicitly ignored. This applies when the mapping is
 * generated, so adding a field to either class needs a matching change here.
 */
package com.talvero.form.converter;

import com.talvero.form.model.entity.FormDefinition;
import com.talvero.form.model.form.FormDefinitionForm;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface FormConverter {
    FormDefinitionForm toForm(FormDefinition entity);

    /**
     * These entity properties have no counterpart taken from the form, so toEntity leaves them
     * unset and the caller must fill or load them.
     */
    @Mappings({
            @Mapping(target = "createAt", ignore = true),
            @Mapping(target = "updateAt", ignore = true),
            @Mapping(target = "createBy", ignore = true),
            @Mapping(target = "updateBy", ignore = true),
            @Mapping(target = "isDelete", ignore = true),
            @Mapping(target = "remark", ignore = true),
            @Mapping(target = "extend", ignore = true),
            @Mapping(target = "sortNumber", ignore = true),
            @Mapping(target = "status", ignore = true),
            @Mapping(target = "isEnable", ignore = true),
            @Mapping(target = "permissionId", ignore = true),
            @Mapping(target = "version", ignore = true)
    })
    FormDefinition toEntity(FormDefinitionForm form);
}
