/*
 * Holds the license.* settings, which are bound and validated at startup: the product name checked
 * against license codes, the activation code and the path of a machine ID file.
 */
package com.talvero.common.support.license;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The app-name pattern matches the one LicenseCode enforces, so a bad name fails at startup;
 * activationCode is left out of toString so logging this object does not print it.
 */
@Data
@Component
@Validated
@ConfigurationProperties("license")
public class LicenseProperties {

    /**
     * 产品标识
     */
    @NotBlank(message = "产品标识不能为空，请配置 license.app-name")
    @Pattern(regexp = "[A-Za-z0-9._-]{1,64}", message = "license.app-name 须为 1–64 位英文字母、数字、点、下划线或短横线")
    private String appName = "FASS";

    /**
     * 授权激活码
     */
    @ToString.Exclude
    private String activationCode = "";

    /**
     * 机器码文件路径
     */
    private String machineIdFile = "";

}
