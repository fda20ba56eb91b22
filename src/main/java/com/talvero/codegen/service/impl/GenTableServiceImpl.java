/*
 * Builds, stores, deletes and AI-fills the code-generation settings for a database table: one
 * GenTable record per table name plus one GenTableColumn row per column. Reading merges any saved
 * settings with live column metadata from DatabaseMapper and gives unseen columns defaults. Saving
 * validates the columns, locks and revision-checks the main row, upserts it, may create
 * permissions when the "prod" profile is inactive, then replaces every column row. The AI path
 * sends the read result as a prompt and overlays only usable suggestions, without saving anything.
 */
package com.talvero.codegen.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.model.dto.PermissionCreateDTO;
import com.talvero.account.service.PermissionService;
import com.talvero.codegen.converter.CodegenConverter;
import com.talvero.codegen.enums.FormTypeEnum;
import com.talvero.codegen.enums.QueryTypeEnum;
import com.talvero.codegen.mapper.DatabaseMapper;
import com.talvero.codegen.mapper.GenTableColumnMapper;
import com.talvero.codegen.mapper.GenTableMapper;
import com.talvero.codegen.model.entity.GenTable;
import com.talvero.codegen.model.entity.GenTableColumn;
import com.talvero.codegen.model.form.GenConfigForm;
import com.talvero.codegen.model.vo.ColumnMetaVO;
import com.talvero.codegen.model.vo.GenConfigAiVO;
import com.talvero.codegen.model.vo.TableMetaVO;
import com.talvero.codegen.property.CodegenProperties;
import com.talvero.codegen.service.GenTableService;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.support.ai.AiChatService;
import com.talvero.common.support.ai.PromptLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import lombok.AllArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 代码生成配置服务实现类
 *
 */
@AllArgsConstructor
@ConditionalOnProperty(prefix = "features", name = "codegen", havingValue = "true")
@Service
public class GenTableServiceImpl extends ServiceImpl<GenTableMapper, GenTable>
        implements GenTableService {

    private final DatabaseMapper databaseMapper;
    private final CodegenProperties codegenProperties;
    private final GenTableColumnMapper columnsMapper;
    private final CodegenConverter codegenConverter;
    private final AiChatService aiChatService;
    private final PromptLoader promptLoader;
    private final PermissionService permissionService;
    /**
     * Used only to skip permission creation in saveGenConfig when the "prod" profile is active.
     */
    private final Environment environment;

    /**
     * Template path rendered by promptLoader with the formTypes and queryTypes variables from
     * buildAiPromptVariables.
     */
    private static final String SYSTEM_PROMPT_PATH = "codegen/system.md";


    /**
     * 获取代码生成配置
     */
    @Override
    public GenConfigForm getGenTableFormData(String tableName) {
        // 1. 查询是否已有生成配置
        GenTable genTable = this.getOne(new LambdaQueryWrapper<GenTable>()
                .eq(GenTable::getTableName, tableName)
                .last("LIMIT 1")
        );
        // Captured before genTable is replaced by a fresh object, because later steps use it to
        // decide whether saved column rows are loaded and whether list and form visibility are
        // forced on.
        boolean hasGenTable = (genTable != null);
        // 2. 如果没有配置，则从元数据生成默认值
        if (genTable == null) {
            TableMetaVO tableMetadata = databaseMapper.getTableMetadata(tableName);
            // A table without metadata stops here with an exception, so no default config is built
            // for an unknown table.
            Assert.isTrue(tableMetadata != null, "未找到表元数据");

            genTable = new GenTable();
            genTable.setTableName(tableName);

            // 从表注释中推断业务名，去掉「表」字和首尾空格
            String tableComment = tableMetadata.getTableComment();
            if (StrUtil.isNotBlank(tableComment)) {
                // Every occurrence of 表 is removed, not only a trailing one; a comment like "用户表 "
                // becomes "用户". A blank comment leaves businessName unset.
                String businessName = tableComment.replace("表", "").trim();
                genTable.setBusinessName(businessName);
            }
            // 从表名生成默认的实体类名（例如 sys_user -> SysUser）
            genTable.setEntityName(StrUtil.upperFirst(StrUtil.toCamelCase(tableName)));
            // 从配置文件中获取默认值
            genTable.setPackageName(codegenProperties.getDefaultConfig().getPackageName());
            genTable.setModuleName(codegenProperties.getDefaultConfig().getModuleName());
        }

        // 3. 合并新增字段
        List<GenTableColumn> genTableColumns = new ArrayList<>();
        // Columns are read live on every call, so a newly added column appears with defaults, and
        // a saved config for a dropped column is never reached and drops out of the result.
        List<ColumnMetaVO> tableColumns = databaseMapper.getTableColumns(tableName);
        // With no columns the form is returned with an empty field list.
        if (CollectionUtil.isNotEmpty(tableColumns)) {
            // 查询已有的字段配置（如果有）
            List<GenTableColumn> fieldConfigList =  hasGenTable ? columnsMapper.selectList(
                    new LambdaQueryWrapper<GenTableColumn>()
                        .eq(GenTableColumn::getTableId, genTable.getId())
                        .orderByAsc(GenTableColumn::getFieldSort)) : List.of();
            // 找出现有最大的排序号，新字段的排序将在此基础上递增
            Integer maxSort = fieldConfigList.stream().map(GenTableColumn::getFieldSort)
                    .filter(Objects::nonNull)
                    .max(Integer::compareTo)
                    .orElse(0);
            // 将现有配置按列名构建 Map，便于快速查找
            Map<String, GenTableColumn> configs = fieldConfigList.stream()
                    .collect(Collectors.toMap(GenTableColumn::getColumnName, Function.identity(), (o, n) -> o));
            // 遍历数据库中的所有列，合并或创建字段配置
            for (ColumnMetaVO tableColumn : tableColumns) {
                String columnName = tableColumn.getColumnName();
                // When saved rows share a column name, the merge function keeps the first one,
                // which has the lowest fieldSort because of the ascending order.
                GenTableColumn fieldConfig = configs.get(columnName);
                if (fieldConfig == null) {
                    // 如果配置中不存在该列，则根据列元数据创建一个默认配置
                    fieldConfig = createDefaultFieldConfig(tableColumn);
                }
                // 为新字段分配一个合适的排序号
                if (fieldConfig.getFieldSort() == null) {
                    // New numbers continue after the largest saved one. Saved sorts 1, 2 and 5
                    // give maxSort 5, so two new columns get 6 and 7; with no saved rows the first
                    // column gets 1.
                    fieldConfig.setFieldSort(++maxSort);
                }
                // Only for a table with no saved config; saved columns keep their stored
                // visibility flags.
                if (!hasGenTable) {
                    fieldConfig.setIsShowInList(1); // 默认在列表中显示
                    fieldConfig.setIsShowInForm(1); // 默认在表单中显示
                }
                // 标准化字段配置，如填充默认值等
                fieldConfig.normalize();
                // The list gets only columns that exist in the live table, each either merged from
                // saved settings or created with defaults.
                genTableColumns.add(fieldConfig);
            }
        }
        // 按字段排序号排序，返回最终结果
        genTableColumns.sort(Comparator.comparing(GenTableColumn::getFieldSort));
        // The list was sorted by fieldSort just before this call, so the form's fields follow the
        // saved order, with new columns after it.
        GenConfigForm genConfigForm = codegenConverter.toGenConfigForm(genTable, genTableColumns);
        // 设置前后端应用名
        genConfigForm.setFrontendAppName(codegenProperties.getFrontendAppName());
        genConfigForm.setBackendAppName(codegenProperties.getBackendAppName());
        return genConfigForm;
    }

    /**
     * 根据数据库列创建默认字段配置
     */
    private GenTableColumn createDefaultFieldConfig(ColumnMetaVO columnMetaVO) {
        // Builds settings for a column that has no saved row; the caller still assigns fieldSort
        // and, for a table with no saved config, the visibility flags.
        GenTableColumn fieldConfig = new GenTableColumn();
        // 基础属性
        fieldConfig.setColumnName(columnMetaVO.getColumnName());
        fieldConfig.setColumnType(columnMetaVO.getDataType());
        // 列注释作为字段注释，列名转驼峰作为字段名
        fieldConfig.setFieldComment(columnMetaVO.getColumnComment());
        fieldConfig.setFieldName(StrUtil.toCamelCase(columnMetaVO.getColumnName()));
        // 必填标记：如果列不允许 NULL，则默认必填
        fieldConfig.setIsRequired("YES".equals(columnMetaVO.getIsNullable()) ? 0 : 1);
        // normalize runs before maxLength is set, so it sees this object without a length.
        fieldConfig.normalize();
        // 字符串长度
        fieldConfig.setMaxLength(columnMetaVO.getCharacterMaximumLength());
        return fieldConfig;
    }

    /**
     * 保存代码生成配置
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void saveGenConfig(GenConfigForm formData) {
        // ============ 1. 数据验证（校验字段配置列表）============
        List<GenTableColumn> columns = codegenConverter.toGenTableColumn(formData.getFieldConfigs());
        // Rejected before any database access, so a request without fields changes nothing.
        if (CollectionUtil.isEmpty(columns)) {
            throw new BusinessException("字段配置不能为空");
        }
        // 检查列表内各项是否合法
        HashSet<String> names = new HashSet<>();
        HashSet<String> fields = new HashSet<>();
        for (GenTableColumn column : columns) {
            if (column == null || StrUtil.isBlank(column.getColumnName())
                    || StrUtil.isBlank(column.getFieldName())) {
                throw new BusinessException("列名和字段名不能为空");
            }
            // 列名不能重复
            if (!names.add(column.getColumnName())) {
                throw new BusinessException("列名不能重复");
            }
            // 字段名必须是合法的 Java 标识符且不能重复
            String field = column.getFieldName();
            // isIdentifier rejects names such as "1abc" or "user-name"; isKeyword for release 17
            // also rejects reserved words such as "class" and the literal "null".
            if (!SourceVersion.isIdentifier(field) || SourceVersion.isKeyword(field, SourceVersion.RELEASE_17)) {
                throw new BusinessException("字段名必须是有效的 Java 标识符");
            }
            if (!fields.add(field)) {
                throw new BusinessException("字段名不能重复");
            }
            // 执行标准化（填充默认值等）
            column.normalize();
        }
        // ============ 2. 保存生成配置主表 ============
        // 查询是否已存在
        GenTable existing = this.getOne(new LambdaQueryWrapper<GenTable>()
                .eq(GenTable::getTableName, formData.getTableName())
                .last("FOR UPDATE")
        );
        // The id is taken from the locked row below, not from the form, so a client cannot point
        // the update at another table's record.
        GenTable genTable = codegenConverter.toGenTable(formData);
        if (existing == null) {
            // A first save starts at revision 0; later saves must send the revision they read so
            // checkRevision can compare it with the locked row.
            genTable.setRevision(0L);   // 新增：确保 revision 从 0 开始
        } else {
            existing.checkRevision(formData.getRevision()); // 更新：检查并发版本
        }
        // 设置主键
        genTable.setId(existing == null ? null : existing.getId());
        if (StrUtil.isBlank(genTable.getPageType())) {
            genTable.setPageType("crud");
        }
        // A false result from saveOrUpdate becomes a ConflictException, and the transaction rolls
        // back. The FOR UPDATE lock taken above is held until commit, so two saves for one table
        // name run one after the other.
        if (!this.saveOrUpdate(genTable)) {
            throw new ConflictException();
        }

        // ============ 2.0 生成自动权限点 ============
        String parentPermissionId = formData.getParentPermissionId();
        // Runs only when a parent permission id is supplied and "prod" is not active; the prefix
        // comes from the module and entity names just saved.
        if (parentPermissionId != null && !environment.acceptsProfiles(Profiles.of("prod"))) {
            String permissionPrefix = codegenProperties.resolvePermissionPrefix(genTable.getModuleName(), genTable.getEntityName());
            PermissionCreateDTO permissionCreateDTO = new PermissionCreateDTO(genTable.getBusinessName(), genTable.getEntityName(),
                    genTable.getModuleName(), permissionPrefix);
            permissionService.addForCodegen(parentPermissionId, permissionCreateDTO);
        }
        // =========== 2.1 保存字段配置 ==========
        // 先删除旧的字段配置
        columnsMapper.delete(new LambdaQueryWrapper<GenTableColumn>()
                .eq(GenTableColumn::getTableId, genTable.getId()));
        // 保存字段配置（清空 id 并关联到主表）
        columns.forEach(column -> {
            // Clearing the id makes each column a new row. With the delete above, this replaces
            // every column row, so removed or renamed columns leave no stale rows.
            column.setId(null);
            column.setTableId(genTable.getId());
        });
        if (!columns.isEmpty()) {
            columnsMapper.insert(columns);
        }
    }

    /**
     * 删除代码生成配置
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteGenConfig(String tableName) {
        // 查询配置（加行锁）
        GenTable genTable = this.getOne(new LambdaQueryWrapper<GenTable>()
                .eq(GenTable::getTableName, tableName)
                .last("FOR UPDATE")
        );
        // Deleting a table name that has no config does nothing and raises no error.
        if (genTable != null) {
            // 1. 删除字段配置
            columnsMapper.delete(new LambdaQueryWrapper<GenTableColumn>()
                    .eq(GenTableColumn::getTableId, genTable.getId()));
            // 2. 删除配置主记录
            this.removeById(genTable.getId());
        }
    }

    /**
     * AI 补全代码生成配置。
     */
    @Override
    public GenConfigForm aiFillConfig(String tableName, String requirement) {
        // Starts from the same merged view the editor reads. The result is only returned, so the
        // caller must still call saveGenConfig to keep it.
        GenConfigForm config = getGenTableFormData(tableName);
        String systemPrompt = promptLoader.render(SYSTEM_PROMPT_PATH, buildAiPromptVariables());
        String userPrompt = buildAiUserPrompt(config, requirement);

        // The reply is mapped to GenConfigAiVO; only its business name and per-column suggestions
        // are used below.
        GenConfigAiVO aiConfig = aiChatService.chatEntity(systemPrompt, userPrompt, GenConfigAiVO.class);
        if (StrUtil.isNotBlank(aiConfig.getBusinessName())) {
            config.setBusinessName(aiConfig.getBusinessName().trim());
        }
        applyAiFieldConfigs(config, aiConfig.getFieldConfigs());
        // Runs normalize again so that values the AI set blank or left unset get the usual
        // defaults.
        if (CollectionUtil.isNotEmpty(config.getFieldConfigs())) {
            // 空白字段时使用默认值
            List<GenTableColumn> fields = codegenConverter.toGenTableColumn(config.getFieldConfigs());
            fields.forEach(GenTableColumn::normalize);
            config.setFieldConfigs(codegenConverter.toGenTableColumnForm(fields));
        }
        return config;
    }

    /**
     * 构建 AI 系统提示词变量。
     */
    private Map<String, String> buildAiPromptVariables() {
        // Each form type is written as NAME(label) and entries are joined with "|"; query types
        // are names only. These lists tell the model which values parseAiEnum will accept.
        String formTypes = Arrays.stream(FormTypeEnum.values())
                .map(type -> type.name() + "(" + type.getLabel() + ")")
                .collect(Collectors.joining("|"));
        String queryTypes = Arrays.stream(QueryTypeEnum.values())
                .map(Enum::name)
                .collect(Collectors.joining("|"));
        return Map.of(
                "formTypes", formTypes,
                "queryTypes", queryTypes
        );
    }

    /**
     * 将 AI 返回的字段建议应用到表单配置。
     *
     */
    private void applyAiFieldConfigs(GenConfigForm config, List<GenConfigAiVO.FieldAiVO> aiFields) {
        // When either list is empty the form keeps its values; columns the AI omits are also left
        // alone.
        if (CollectionUtil.isEmpty(aiFields) || CollectionUtil.isEmpty(config.getFieldConfigs())) {
            return;
        }
        // 根据列名将 AI 返回的字段建议匹配到表单配置中
        Map<String, GenConfigAiVO.FieldAiVO> aiFieldMap = aiFields.stream()
                .filter(field -> StrUtil.isNotBlank(field.getColumnName()))
                .collect(Collectors.toMap(
                        GenConfigAiVO.FieldAiVO::getColumnName,
                        Function.identity(),
                        (left, right) -> left,
                        LinkedHashMap::new
                ));
        config.getFieldConfigs().forEach(field -> {
            // 忽略不在 AI 返回结果中的字段
            GenConfigAiVO.FieldAiVO aiField = aiFieldMap.get(field.getColumnName());
            if (aiField == null) {
                return;
            }
            if (StrUtil.isNotBlank(aiField.getFieldComment())) {
                field.setFieldComment(aiField.getFieldComment().trim());
            }
            if (StrUtil.isNotBlank(aiField.getDictType())) {
                field.setDictType(aiField.getDictType().trim());
            }
            // An unknown or blank enum name keeps the field's current value instead of failing the
            // request.
            field.setFormType(parseAiEnum(aiField.getFormType(), FormTypeEnum::valueOf, field.getFormType()));
            field.setQueryType(parseAiEnum(aiField.getQueryType(), QueryTypeEnum::valueOf, field.getQueryType()));
            field.setIsRequired(resolveAiValue(aiField.getIsRequired(), field.getIsRequired()));
            field.setIsShowInList(resolveAiValue(aiField.getIsShowInList(), field.getIsShowInList()));
            field.setIsShowInForm(resolveAiValue(aiField.getIsShowInForm(), field.getIsShowInForm()));
            field.setIsShowInQuery(resolveAiValue(aiField.getIsShowInQuery(), field.getIsShowInQuery()));
        });
    }

    /**
     * 解析 AI 返回的枚举值，无效值保留原值。
     */
    private <T> T parseAiEnum(String name, Function<String, T> parser, T fallback) {
        // The name is trimmed but its case is kept; valueOf needs an exact constant name, and the
        // IllegalArgumentException it throws on a mismatch is caught below.
        if (StrUtil.isBlank(name)) {
            return fallback;
        }
        try {
            return parser.apply(name.trim());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * 处理 AI 返回的空值，保留原配置。
     */
    private <T> T resolveAiValue(T aiValue, T fallback) {
        // Only null falls back, so a value the AI returns, such as 0, overwrites the stored one.
        return aiValue != null ? aiValue : fallback;
    }

    /**
     * 构建 AI 配置补全请求正文。
     *
     */
    private String buildAiUserPrompt(GenConfigForm config, String requirement) {
        // Each column sends four values in a fixed key order; LinkedHashMap keeps that order in
        // the JSON.
        List<Map<String, Object>> columns = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(config.getFieldConfigs())) {
            config.getFieldConfigs().forEach(field -> {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("columnName", field.getColumnName());
                column.put("columnType", field.getColumnType());
                column.put("fieldComment", field.getFieldComment());
                column.put("isRequired", field.getIsRequired());
                columns.add(column);
            });
        }

        // A blank requirement is sent as "无", so the prompt never has an empty line in that slot.
        return """
                表名：%s
                当前业务名：%s
                补充说明：%s
                字段列表：
                %s
                """.formatted(
                config.getTableName(),
                config.getBusinessName(),
                StrUtil.blankToDefault(requirement, "无"),
                JSONUtil.toJsonStr(columns)
        );
    }
}
