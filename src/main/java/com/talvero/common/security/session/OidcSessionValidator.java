/*
 * Bean that exists only when security.oidc.enabled is true and checks that a stored OIDC session
 * still names the provider and issuer configured now. A mismatch fails with
 * BadCredentialsException.
 */
package com.talvero.common.security.session;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 使用 provider 和 issuer 复核 OIDC 信任关系。
 */
@Component
@ConditionalOnProperty(prefix = "security.oidc", name = "enabled", havingValue = "true")
public class OidcSessionValidator implements SessionValidator {

    private final String provider;
    private final String issuer;

    public OidcSessionValidator(@Value("${security.oidc.provider:oidc-main}") String provider,
                                @Value("${security.oidc.issuer:}") String issuer) {
        // Accepts 1 to 64 characters: a lowercase letter, then lowercase letters, digits or
        // hyphens; the default oidc-main passes.
        Assert.isTrue(provider.matches("[a-z][a-z0-9-]{0,63}"), "security.oidc.provider 格式无效");
        // Issuer defaults to empty, so startup fails unless it is set.
        Assert.hasText(issuer, "启用 OIDC 会话须配置 security.oidc.issuer");
        this.provider = provider;
        this.issuer = issuer;
    }

    @Override
    public LoginContext.Source source() {
        return LoginContext.Source.OIDC;
    }

    @Override
    public void validate(LoginSession session) {
        LoginContext context = session.context();
        // A session made under a different provider or issuer, for example before the issuer
        // setting changed, is rejected.
        if (!provider.equals(context.provider()) || !issuer.equals(context.issuer())) {
            throw new BadCredentialsException("OIDC provider is no longer available");
        }
    }
}
