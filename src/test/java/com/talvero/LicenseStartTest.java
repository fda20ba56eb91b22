/*
 * Starts the application directly, outside IntegrationTest, so the real LicenseService runs. The
 * activation code option is given with no value, and a separate database name is used. The test
 * expects startup to fail with the licence error and the captured log to show the request code
 * line.
 */
package com.talvero;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** J1: without a valid activation code the program logs its request code and refuses to start. */
@ExtendWith(OutputCaptureExtension.class)
class LicenseStartTest {

    @Test
    void refusesToStartWithoutActivationCode(CapturedOutput output) {
        assertThatThrownBy(() -> SpringApplication.run(TalveroApplication.class,
                "--license.activation-code=", "--spring.datasource.url=" + TestDatabase.url("talvero_license")))
                .hasStackTraceContaining("FASS 启动授权校验失败");
        assertThat(output).contains("RequestCode: FR1");
    }
}
