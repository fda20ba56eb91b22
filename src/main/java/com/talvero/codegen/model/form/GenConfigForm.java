/*
 * Carries a table's code-generation settings between client and service. It holds table-level
 * naming, package and page options plus one FieldConfig per column, and the converter maps it to
 * and from GenTable and GenTableColumn rows.
 */
package com.talvero.codegen.model.form;

import com.talvero.codegen.enums.FormTypeEnum;
import com.talvero.codegen.enums.QueryTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * 代码生成配置表单
 */
@Data
public class GenConfigForm {

    private String id;

    private Long revision;

    private String tableName;

    private String businessName;

    private String moduleName;

    private String packageName;

    private String entityName;

    private String pageType;

    private String removeTablePrefix;

    private String parentPermissionId;

    private List<FieldConfig> fieldConfigs;

    private String frontendAppName;

    private String backendAppName;

    @Data
    public static class FieldConfig {

        private String id;

        private String columnName;

        private String columnType;

        private String fieldName;

        private Integer fieldSort;

        private String fieldType;

        private String fieldComment;

        /**
         * These flags use 0 for no and 1 for yes, as on GenTableColumn, whose normalize turns null
         * into 0.
         */
        private Integer isShowInList;

        private Integer isShowInForm;

        private Integer isShowInQuery;

        private Integer isRequired;

        private Integer maxLength;

        private FormTypeEnum formType;

        private QueryTypeEnum queryType;

        private String dictType;
    }
}
