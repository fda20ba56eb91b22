/*
 * Records whether a login was local or OIDC, with the provider, issuer, subject and raw ID token
 * for OIDC logins; the compact constructor rejects any mix of fields that does not fit the source.
 */
package com.talvero.common.security.session;

import java.util.Objects;

/**
 * 登录来源和第三方重新认证材料。
 *
 * @param source 本地或外部 OIDC 登录
 * @param provider 本服务识别的 OIDC provider
 * @param issuer IdP issuer
 * @param subject IdP subject
 * @param idToken 原始 id_token
 */
public record LoginContext(LoginContext.Source source,
                           String provider,
                           String issuer,
                           String subject,
                           String idToken) {

    public enum Source { LOCAL, OIDC }

    public LoginContext {
        Objects.requireNonNull(source, "source");
        // OIDC requires non-blank provider, issuer and subject; idToken may be null or blank.
        if (source == Source.OIDC && (provider == null || provider.isBlank()
                || issuer == null || issuer.isBlank()
                || subject == null || subject.isBlank())) {
            throw new IllegalArgumentException("OIDC context requires provider, issuer and subject");
        }
        // Local requires all four external fields to be null; even an empty string is rejected, so
        // local() is the simplest way to build one.
        if (source == Source.LOCAL && (provider != null || issuer != null
                || subject != null || idToken != null)) {
            throw new IllegalArgumentException("Local context cannot contain an external identity");
        }
    }

    public static LoginContext local() {
        return new LoginContext(Source.LOCAL, null, null, null, null);
    }

    public static LoginContext oidc(String provider,
                                    String issuer,
                                    String subject,
                                    String idToken) {
        return new LoginContext(Source.OIDC, provider, issuer, subject, idToken);
    }

    @Override
    public String toString() {
        // Leaves idToken out so that the raw token never appears in logs.
        return "LoginContext[source=" + source + ", provider=" + provider
                + ", issuer=" + issuer + ", subject=" + subject + "]";
    }
}
