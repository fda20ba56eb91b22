/*
 * Holds a validated session's ID, principal snapshot, login context and access expiry, and
 * converts it into a Spring Security Authentication.
 */
package com.talvero.common.security.session;

import com.talvero.common.security.model.SecurityUserDetails;

import java.time.Instant;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public record AuthenticatedSession(String id, SessionPrincipal principal, LoginContext context, Instant accessExpiresAt) {

    public Authentication toAuthentication() {
        SecurityUserDetails details = principal.toUserDetails();
        // The authenticated factory marks the token as authenticated; credentials are null because
        // none are kept.
        var authentication = UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities());
        // Exposes the session ID and login context to code that reads the Authentication.
        authentication.setDetails(this);
        return authentication;
    }
}
