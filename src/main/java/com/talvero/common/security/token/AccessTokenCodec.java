/*
 * Contract for access tokens: issue returns the token value plus its session, user and expiry, and
 * verify maps a token back to that reference.
 */
package com.talvero.common.security.token;

import java.time.Instant;

/** Access Token 编解码策略；JWT 无状态，opaque 只持久化摘要 */
public interface AccessTokenCodec {

	IssuedToken issue(String sessionId, String userId, Instant issuedAt, Instant expiresAt);

	Reference verify(String token);

	record Reference(String sessionId, String userId, Instant expiresAt) {}

	record IssuedToken(String value, Reference reference, String lookupDigest) {
		/**
		 * Printing hides the token value, leaving only the reference.
		 */
		@Override
		public String toString() {
			return "IssuedToken[reference=" + reference + ", value=REDACTED]";
		}
	}
}
