/*
 * Base class for integration tests. Static fields start local AI chat, SMTP and SMS servers once
 * per JVM, and a DynamicPropertySource points the application's configuration at them. The
 * LicenseService bean is replaced with a Mockito mock. Tests sign in with loginAs, and the
 * security context is cleared after each test so no user carries into the next.
 */
package com.talvero;

import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.support.license.LicenseService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talvero.stubs.AiChatStub;
import com.talvero.stubs.AliyunSmsStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Base of the job tests: the program's own start class and context, on the test database and Redis,
 * behind the licence check, whose bean this test context supplies.
 */
@SpringBootTest(classes = TalveroApplication.class)
@ContextConfiguration(initializers = TestDatabase.class)
public abstract class IntegrationTest {

    /** The stand-ins of outside servers, started once for the run on loopback. */
    protected static final AiChatStub AI = start(AiChatStub::new);
    /** A served SMTP server (GreenMail) on a free loopback port. */
    protected static final GreenMail MAIL = start(() -> {
        // Port 0 lets the OS pick a free port; standIns reads back the port actually bound.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("noreply@talvero.local", "noreply");
        mail.start();
        return mail;
    });
    /** The Aliyun SMS stand-in, which keeps each message it is sent. */
    protected static final AliyunSmsStub SMS = start(AliyunSmsStub::new);

    /**
     * A Mockito mock answers with defaults, and Spring resets it after each test, so stubbing does
     * not carry over.
     */
    @MockitoBean
    protected LicenseService licenseService;

    /** Signs in a user holding the given role codes. */
    public static void loginAs(String userId, String... roleCodes) {
        SecurityUserDetails user = new SecurityUserDetails();
        user.setUserId(userId);
        user.setUsername(userId);
        user.setEnabled(true);
        // Set.of throws IllegalArgumentException on a repeated role code.
        user.setRoles(Set.of(roleCodes));
        user.setDataScopes(List.of());
        // Credentials are null and authorities come from the user details, so the token counts as
        // authenticated without any password check.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
    }

    @AfterEach
    void logout() {
        // The context is per thread, so without this a user signed in by one test would remain for
        // the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("spring.ai.model.chat", () -> "openai");
        registry.add("spring.ai.openai.api-key", () -> "stub");
        // Resolved when the context reads the property, so it picks up the chat server's actual
        // URL.
        registry.add("spring.ai.openai.base-url", AI::baseUrl);
        // Reads the port GreenMail bound, since it was started on port 0.
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        registry.add("sms.aliyun.access-key-id", () -> "stub");
        registry.add("sms.aliyun.access-key-secret", () -> "stub");
        registry.add("sms.aliyun.region-id", () -> "cn-hangzhou");
        registry.add("sms.aliyun.domain", SMS::domain);
        registry.add("sms.aliyun.sign-name", () -> "Talvero");
        // The key change-mobile matches SmsTypeEnum.CHANGE_MOBILE's value and binds into
        // AliyunSmsProperties.templates.
        registry.add("sms.aliyun.templates.change-mobile", () -> "SMS_CHANGE_MOBILE");
    }

    /**
     * Static field initialisers cannot throw checked exceptions, so an IOException from a start is
     * rethrown unchecked and fails class loading.
     */
    private static <T> T start(StandIn<T> standIn) {
        try {
            return standIn.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lets constructors that throw IOException, such as AiChatStub::new, be passed to start.
     */
    private interface StandIn<T> {
        T start() throws IOException;
    }
}
