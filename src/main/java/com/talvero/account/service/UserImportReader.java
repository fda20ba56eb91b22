/*
 * Receives each parsed spreadsheet row as a UserImportForm and builds a UserForm from it. Gender,
 * organisation and role references are resolved through lookup maps built once in the constructor,
 * and the form is validated and then saved through UserService, one row at a time. Per-row
 * problems are counted and recorded in excelResult while parsing continues. The row counter and a
 * 45-second deadline fixed at construction cap the run, and going past either one stops parsing.
 */
package com.talvero.account.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.idev.excel.context.AnalysisContext;
import cn.idev.excel.event.AnalysisEventListener;
import cn.idev.excel.exception.ExcelAnalysisStopException;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.account.converter.UserConverter;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.entity.Role;
import com.talvero.account.model.entity.User;
import com.talvero.account.model.form.UserForm;
import com.talvero.account.model.form.UserImportForm;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.result.ExcelResult;
import com.talvero.frame.enums.DictCodeEnum;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.service.DictItemService;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.access.AccessDeniedException;

/**
 * 用户导入监听器
 */

public class UserImportReader extends AnalysisEventListener<UserImportForm > {

    @Getter
    private final ExcelResult excelResult; // 返回导入数据校验结果

    private final UserService userService;
    private final UserConverter userConverter;
    private final Validator validator;

    // 角色/组织按键缓存：优先 code，name 作为回退
    private final Map<String, String> roles = new HashMap<>();
    /**
     * Unlike roles, this map holds every organisation regardless of its enabled state, keyed by
     * code and then by name.
     */
    private final Map<String, String> orgs = new HashMap<>();
    // 性别以字典为准：label(显示名) -> value(存储值)
    private final Map<String, String> genders = new HashMap<>();

    /**
     * Checked against currentRow, so row 10001 is the first one refused.
     */
    private static final int MAX_ROWS = 10_000;
    private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
    /**
     * Counts data rows from 1 and advances after each processed row, whether it succeeded or
     * failed, and supplies the row number used in error messages.
     */
    private int currentRow = 1;

    /**
     * Collaborators are taken from the Spring context, and the role, organisation and gender
     * lookups are loaded here, so they reflect the data at the moment this reader is created.
     */
    public UserImportReader() {
        userService = SpringUtil.getBean(UserService.class);
        userConverter = SpringUtil.getBean(UserConverter.class);
        validator = SpringUtil.getBean(Validator.class);
        RoleService roleService = SpringUtil.getBean(RoleService.class);
        OrgService orgService = SpringUtil.getBean(OrgService.class);
        DictItemService dictItemService = SpringUtil.getBean(DictItemService.class);

        List<Role> roleList = roleService.list(new LambdaQueryWrapper<Role>()
                .eq(Role::getIsEnable, true)
                .select(Role::getId, Role::getCode, Role::getName));
        List<Org> orgList = orgService.list(new LambdaQueryWrapper<Org>()
                .select(Org::getId, Org::getCode, Org::getName));
        List<DictItemOptionVO> genderList = dictItemService.getDictItems(DictCodeEnum.GENDER.getValue());

        // 先 CODE 后 NAME：putIfAbsent 保证 code 命中优先、name 仅作回退
        roleList.forEach(role -> roles.put(role.getCode(), role.getId()));
        // A role whose name equals another role's code still resolves to the role that owns that
        // code, because the code entry was put first.
        roleList.forEach(role -> roles.putIfAbsent(role.getName(), role.getId()));
        orgList.forEach(org -> orgs.put(org.getCode(), org.getId()));
        orgList.forEach(org -> orgs.putIfAbsent(org.getName(), org.getId()));
        // When labels repeat, the first dictionary item keeps the label.
        genderList.forEach(item -> genders.putIfAbsent(item.getLabel(), item.getValue()));
        excelResult = new ExcelResult();
    }

    @Override
    public void invoke(UserImportForm userImportDto, AnalysisContext analysisContext) {
        // Subtracting and comparing with zero keeps the deadline test correct even if nanoTime
        // values wrap around.
        if (currentRow > MAX_ROWS || System.nanoTime() - deadline >= 0) {
            excelResult.setLimitExceeded(true);
            // The refused row counts as invalid, and rows saved earlier are not undone here;
            // throwing ExcelAnalysisStopException ends parsing, so invoke is not called for later
            // rows.
            excelResult.setInvalidCount(excelResult.getInvalidCount() + 1);
            excelResult.addError("第" + currentRow + "行起未处理：" + (currentRow > MAX_ROWS ? "单次最多处理 10000 行" : "达到 45 秒处理预算") + "，已成功行已保存，请拆分剩余数据");
            throw new ExcelAnalysisStopException();
        }
        String error = null;
        // Only DuplicateKeyException, BusinessException, IllegalArgumentException and
        // AccessDeniedException become row errors; any other exception leaves invoke uncaught and
        // does not advance currentRow.
        try {
            User entity = userConverter.toEntity(userImportDto);
            // 性别：必须引用字典中存在的选项（不允许导入字典外的值）
            entity.setGender(getGenderValue(userImportDto.getGenderLabel()));
            String orgId = getOrgId(userImportDto.getOrgCode());
            UserForm form = userConverter.toForm(entity);
            // A blank organisation cell gives an empty list rather than a list holding null.
            form.setOrgIds(orgId == null ? List.of() : List.of(orgId));
            form.setIsEnable(true);
            form.setRoleIds(getRoleIds(userImportDto.getRoleCodes()));

            // 手动校验：校验失败记入"失败行"并继续导入
            Set<ConstraintViolation<UserForm>> violations = validator.validate(form);
            if (!violations.isEmpty()) {
                // Messages are sorted before joining, so the same invalid row always produces the
                // same text.
                throw new BusinessException(violations.stream()
                        .map(v -> v.getPropertyPath() + ": " + v.getMessage()).sorted()
                        .collect(Collectors.joining("；")));
            }
            // A false return from saveUser becomes a row error in the same way as a validation
            // failure.
            if (!userService.saveUser(form)) {
                throw new BusinessException("保存失败");
            }
            excelResult.setValidCount(excelResult.getValidCount() + 1);
        } catch (DuplicateKeyException ex) {
            error = "用户名或唯一字段已存在";
        } catch (BusinessException | IllegalArgumentException | AccessDeniedException ex) {
            // Falls back to a generic text when the exception message is blank.
            error = StrUtil.blankToDefault(ex.getMessage(), "数据无效或无权操作");
        }
        if (error != null) {
            excelResult.setInvalidCount(excelResult.getInvalidCount() + 1);
            excelResult.addError("第" + currentRow + "行数据校验失败：" + error);
        }
        currentRow++;
    }

    /**
     * Nothing happens after the last row; callers read the outcome through the Lombok-generated
     * getExcelResult.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
    }

    /**
     * Splits on commas and trims each entry, so "admin, ops" looks up "admin" and "ops". Any entry
     * not found aborts the whole row, and ids are deduplicated so that a code and a name of the
     * same role yield one id.
     */
    private List<String> getRoleIds(String roleCodes) {
        if (StrUtil.isBlank(roleCodes)) {
            throw new BusinessException("角色不能为空");
        }
        List<String> ids = new ArrayList<>();
        // 不丢弃尾部空列：末尾选项指向空白值时仍应被识别为非法输入。
        for (String value : roleCodes.split(",", -1)) {
            String code = value.trim();
            String id = roles.get(code);
            if (id == null) {
                throw new BusinessException("角色不存在或未启用：{}", code);
            }
            ids.add(id);
        }
        return ids.stream().distinct().toList();
    }

    /**
     * Returns null for a blank cell, meaning no organisation; a non-blank value must match an
     * organisation code or name after trimming.
     */
    private String getOrgId(String orgCode) {
        if (StrUtil.isNotBlank(orgCode)) {
            String trimmed = orgCode.trim();
            String id = orgs.get(trimmed);
            if (id == null) {
                throw new BusinessException("组织不存在：{}", trimmed);
            }
            return id;
        }
        return null;
    }

    /**
     * 按字典把性别显示名解析为存储值；未填则默认未知，填了但字典找不到则拒绝。
     */
    private String getGenderValue(String genderLabel) {
        if (StrUtil.isBlank(genderLabel)) {
            return "Unknown";
        }
        // The lookup uses the trimmed label, while the error message shows the label as entered.
        String value = genders.get(genderLabel.trim());
        if (value == null) {
            throw new BusinessException("性别不存在或未启用：{}", genderLabel);
        }
        return value;
    }
}
