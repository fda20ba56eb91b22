/*
 * Issues random opaque access tokens and verifies them by looking up the token's digest in
 * RedisSessionStore; active when security.token.type is redis-token. issue returns the raw token
 * plus its digest as lookupDigest. verify rejects anything not 43 URL-safe characters before
 * hashing and querying, and an unknown digest gets the same error as a malformed token.
 */
package com.talvero.common.security.token;

import com.talvero.common.security.session.RedisSessionStore;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/** opaque Access Token；每次校验按摘要查询 Redis */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "security.token", name = "type", havingValue = "redis-token")
public class OpaqueAccessTokenCodec implements AccessTokenCodec {

	private final RedisSessionStore sessions;

	@Override
	public IssuedToken issue(String sessionId, String userId, Instant issuedAt, Instant expiresAt) {
		String token = SecureTokenGenerator.generate();
		return new IssuedToken(token, new Reference(sessionId, userId, expiresAt),
				SecureTokenGenerator.digest(token));
	}

	@Override
	public Reference verify(String token) {
		if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
			throw invalid();
		}
		Reference reference = sessions.findAccessToken(SecureTokenGenerator.digest(token));
		if (reference == null) {
			throw invalid();
		}
		return reference;
	}

	private static BadCredentialsException invalid() {
		return new BadCredentialsException("Invalid access token");
	}
}
