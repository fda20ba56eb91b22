/*
 * Sends a template SMS through SmsService and checks the request that the SMS stub recorded, then
 * blanks the sign name on the shared AliyunSmsProperties bean to check that nothing is sent. The
 * bean is changed in place, so finally restores it for other tests that use the same context.
 */
package com.talvero.common.support.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.sms.AliyunSmsProperties;
import com.talvero.common.support.sms.SmsTypeEnum;
import com.talvero.common.support.sms.service.SmsService;
import com.talvero.stubs.AliyunSmsStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J10: AliyunSmsServiceImpl sends SendSms to the SMS stand-in. */
class SmsServiceTest extends IntegrationTest {

    @Autowired
    SmsService sms;

    @Autowired
    AliyunSmsProperties properties;

    @Test
    void sendsTheTemplateWithItsParametersToThePhone() throws Exception {
        // The recorded message must carry the phone, the sign name, the CHANGE_MOBILE template
        // code and the parameters as JSON.
        assertThat(sms.send("13900001010", SmsTypeEnum.CHANGE_MOBILE, Map.of("code", "246810"))).isTrue();
        assertThat(SMS.messages()).contains(new AliyunSmsStub.Message("13900001010", "Talvero", "SMS_CHANGE_MOBILE",
                "{\"code\":\"246810\"}"));

        // Without a sign name nothing is sent.
        String sign = properties.getSignName();
        // A single space counts as no sign name, so a blank value is refused, not only null.
        properties.setSignName(" ");
        try {
            assertThatThrownBy(() -> sms.send("13900001011", SmsTypeEnum.CHANGE_MOBILE, Map.of("code", "1")))
                    .isInstanceOf(BusinessException.class).hasMessage("短信模板或签名未配置");
        } finally {
            properties.setSignName(sign);
        }
        // Checked after the sign name is restored: the refused phone never reached the stub.
        assertThat(SMS.messages()).noneMatch(message -> message.phone().equals("13900001011"));
    }
}
