/*
 * Declares the conversion between DictItem entities and DictItemForm objects as a Spring-managed
 * MapStruct mapper. With the ERROR policy, any target property neither mapped nor ignored fails
 * the build.
 */
package com.talvero.frame.converter;

import com.talvero.frame.model.entity.DictItem;
import com.talvero.frame.model.form.DictItemForm;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(
   componentModel = "spring",
   unmappedTargetPolicy = ReportingPolicy.ERROR
)
public interface DictItemConverter {
   /**
    * The form's dictCode is never filled from the entity.
    */
   @Mapping(
      target = "dictCode",
      ignore = true
   )
   DictItemForm toForm(DictItem dictItem);

   /**
    * Audit, deletion, remark, extend, dictId, numericValue and param are all left unset, so form
    * input cannot write them.
    */
   @Mappings({@Mapping(
   target = "createAt",
   ignore = true
), @Mapping(
   target = "updateAt",
   ignore = true
), @Mapping(
   target = "createBy",
   ignore = true
), @Mapping(
   target = "updateBy",
   ignore = true
), @Mapping(
   target = "isDelete",
   ignore = true
), @Mapping(
   target = "remark",
   ignore = true
), @Mapping(
   target = "extend",
   ignore = true
), @Mapping(
   target = "dictId",
   ignore = true
), @Mapping(
   target = "numericValue",
   ignore = true
), @Mapping(
   target = "param",
   ignore = true
)})
   DictItem toEntity(DictItemForm formData);
}
