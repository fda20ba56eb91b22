/*
 * Runs the inherited session life cycle with opaque Redis tokens and adds an OIDC case. The
 * properties switch the token type and enable OIDC with one issuer, and login from SessionJobs
 * creates sessions whose LoginContext carries either that issuer or another one.
 */
package com.talvero.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.common.security.session.LoginContext;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.context.TestPropertySource;

/** J4 with security.token.type=redis-token, and OIDC sessions checked by OidcSessionValidator. */
@TestPropertySource(properties = {"security.token.type=redis-token", "security.oidc.enabled=true",
        "security.oidc.issuer=https://idp.talvero.local"})
class OpaqueSessionTest extends SessionJobs {

    @Test
    void oidcSessionsAreCheckedAgainstTheConfiguredProvider() {
        // The issuer equals security.oidc.issuer, so the session is created and its access token
        // authenticates as the given subject.
        var trusted = login(LoginContext.oidc("oidc-main", "https://idp.talvero.local", "subject-1", null));
        assertThat(sessions.authenticate(trusted.accessToken()).context().subject()).isEqualTo("subject-1");
        // A session from another issuer is no longer trusted, so no session is stored for it.
        assertThatThrownBy(() -> login(LoginContext.oidc("oidc-main", "https://other.local", "subject-1", null)))
                .isInstanceOf(BadCredentialsException.class);
    }
}
