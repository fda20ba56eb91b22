/*
 * Holds the configuration an AI model suggests for a table: a business name and per-column
 * settings keyed by columnName. Form and query types arrive as plain strings and must be turned
 * into enum constants before use.
 */
package com.talvero.codegen.model.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 推断的代码生成配置
 */
@Data
public class GenConfigAiVO {

    private String businessName;

    private List<FieldAiVO> fieldConfigs;

    @Data
    public static class FieldAiVO {

        private String columnName;

        private String fieldComment;

        private String dictType;

        /** FormTypeEnum 名称 */
        private String formType;

        /** QueryTypeEnum 名称 */
        private String queryType;

        private Integer isRequired;

        private Integer isShowInList;

        private Integer isShowInForm;

        private Integer isShowInQuery;
    }
}
