/*
 * One row of a user import spreadsheet, bound to columns by header text. Gender arrives as its
 * display label and not as the stored code.
 */
package com.talvero.account.model.form;

import cn.idev.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 用户导入行
 */
@Data
public class UserImportForm {

    @ExcelProperty("用户名")
    private String username;

    @ExcelProperty("昵称")
    private String nick;

    /**
     * A label such as the one the export writes, not one of the Unknown/Male/Female codes.
     */
    @ExcelProperty("性别")
    private String genderLabel;

    @ExcelProperty("手机号")
    private String phone;

    @ExcelProperty("邮箱")
    private String mail;

    // A code or a name.
    @ExcelProperty("组织")
    private String orgCode;

    // Comma-separated codes or names.
    @ExcelProperty("角色")
    private String roleCodes;
}
