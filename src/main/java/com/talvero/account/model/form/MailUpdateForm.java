/*
 * Carries a request to change the mail address. The current password, the new address and a
 * verification code are all required, and validation rejects any of them when blank.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(description = "修改邮箱表单")
public class MailUpdateForm {

    @Schema(description = "当前密码")
    @NotBlank(message = "当前密码不能为空")
    private String password;

    @Schema(description = "邮箱")
    @NotBlank(message = "邮箱不能为空")
    private String mail;

    @Schema(description = "验证码")
    @NotBlank(message = "验证码不能为空")
    private String code;
}
