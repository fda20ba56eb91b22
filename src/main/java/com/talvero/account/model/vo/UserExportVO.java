/*
 * One row of the user export spreadsheet. Each column takes its header text from ExcelProperty,
 * and ExcelIgnore keeps id out of the file.
 */
package com.talvero.account.model.vo;

import cn.idev.excel.annotation.ExcelIgnore;
import cn.idev.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 用户导出行
 */
@Data
public class UserExportVO {

    @ExcelIgnore
    private String id;

    @ExcelProperty("用户名")
    private String username;

    @ExcelProperty("昵称")
    private String nick;

    // Read as the stored code; the service replaces it with the dictionary label.
    @ExcelProperty("性别")
    private String gender;

    /**
     * A single text column, whatever number of organisations the user has.
     */
    @ExcelProperty("组织")
    private String orgName;

    @ExcelProperty("手机号")
    private String phone;

    @ExcelProperty("邮箱")
    private String mail;
}
