/*
 * Carries a request to change the phone number: the current password, the new number and a
 * verification code, each rejected by validation when blank.
 */
package com.talvero.account.model.form;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(description = "修改手机号表单")
public class PhoneUpdateForm {

    @Schema(description = "当前密码")
    @NotBlank(message = "当前密码不能为空")
    private String password;

    @Schema(description = "手机号")
    @NotBlank(message = "手机号不能为空")
    private String phone;

    @Schema(description = "验证码")
    @NotBlank(message = "验证码不能为空")
    private String code;
}
