/*
 * Runs SessionService's create, authenticate, refresh and revoke cycle for the seeded admin, with
 * each subclass choosing the token type through its properties. admin builds a fully authenticated
 * Spring Security token from the stored user, and create turns it into a TokenPair. The steps must
 * run in this order, since revocation has to follow refresh to show that the rotated pair is ended
 * too.
 */
package com.talvero.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.port.UserAuthenticationPort;
import com.talvero.common.security.session.AuthenticatedSession;
import com.talvero.common.security.session.LoginContext;
import com.talvero.common.security.session.SessionPrincipal;
import com.talvero.common.security.session.SessionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** J4: the session life cycle of the seeded admin, run once per token type by the subclasses. */
abstract class SessionJobs extends IntegrationTest {

    @Autowired
    SessionService sessions;

    @Autowired
    UserAuthenticationPort users;

    /**
     * Builds the authentication from storage on every call; the null credentials mean no password
     * travels in the token.
     */
    Authentication admin() {
        // SessionPrincipal converts the admin's stored auth info to UserDetails, whose authorities
        // become those of the token.
        var details = SessionPrincipal.from(users.getAuthInfoByUsername("admin")).toUserDetails();
        return UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities());
    }

    @Test
    void createAuthenticateRefreshAndRevoke() {
        TokenPair first = sessions.create(admin());
        AuthenticatedSession session = sessions.authenticate(first.accessToken());
        assertThat(session.principal().username()).isEqualTo("admin");
        assertThat(session.principal().roles()).contains("ROOT");

        // Rotation: the new pair works, the replayed refresh token and a forged one are refused.
        TokenPair second = sessions.refresh(first.refreshToken());
        // Refresh keeps the session id, so revoking by that id below also ends the second pair.
        assertThat(sessions.authenticate(second.accessToken()).id()).isEqualTo(session.id());
        // Replaying the first refresh token after rotation is refused.
        assertThatThrownBy(() -> sessions.refresh(first.refreshToken())).isInstanceOf(TokenInvalidException.class);
        // A token in the rt.<session id>.<secret> shape, with a real session id but a made-up
        // secret, is refused, so the shape alone does not pass.
        assertThatThrownBy(() -> sessions.refresh("rt." + session.id() + "." + "x".repeat(43)))
                .isInstanceOf(TokenInvalidException.class);

        sessions.revokeSession(session.id());
        // A revoked session fails authenticate with BadCredentialsException, while refresh fails
        // with TokenInvalidException, as the checks below also show.
        assertThatThrownBy(() -> sessions.authenticate(second.accessToken())).isInstanceOf(BadCredentialsException.class);

        // Revoking the user ends every session of it.
        TokenPair a = sessions.create(admin());
        TokenPair b = sessions.create(admin());
        // Uses the user id from the first session, so one call ends both new sessions of the same
        // admin.
        sessions.revokeUserSessions(session.principal().userId());
        assertThatThrownBy(() -> sessions.authenticate(a.accessToken())).isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> sessions.authenticate(b.accessToken())).isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> sessions.refresh(b.refreshToken())).isInstanceOf(TokenInvalidException.class);
    }

    /**
     * Takes an explicit LoginContext, which subclasses use to test other login sources such as
     * OIDC.
     */
    TokenPair login(LoginContext context) {
        return sessions.create(admin(), context);
    }
}
