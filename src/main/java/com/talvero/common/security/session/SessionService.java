/*
 * Issues, authenticates, refreshes and revokes login sessions held in RedisSessionStore, with
 * access tokens issued and verified by whichever AccessTokenCodec is injected. create returns the
 * token pair at once but stores the session through afterCommit and publish, so a surrounding
 * transaction must commit first. authenticate and refresh both load the active session, compare
 * its auth version with the account's current one from UserAuthenticationPort, and run a
 * source-specific SessionValidator for non-LOCAL logins. revokeUserSessions calls
 * incrementAuthVersion right away and clears stored sessions only after commit. All instants come
 * from the injected Clock truncated to whole seconds.
 */
package com.talvero.common.security.session;

import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.config.SecurityProperties;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.port.UserAuthenticationPort;
import com.talvero.common.security.token.AccessTokenCodec;
import com.talvero.common.security.token.SecureTokenGenerator;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Redis 会话事务化发行、认证、刷新、撤销；Access Token 始终由当前 Codec 签发和解码。 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SessionService {

	private final RedisSessionStore store;
	private final AccessTokenCodec tokens;
	private final SecurityProperties properties;
	private final Clock clock;
	/**
	 * Resolved through getObject on every use rather than once at construction.
	 */
	private final ObjectProvider<UserAuthenticationPort> users;
	private final ObjectProvider<SessionValidator> validators;

	public TokenPair create(Authentication authentication) {
		return create(authentication, LoginContext.local());
	}

	/**
	 * Requires an authenticated SecurityUserDetails principal with a non-null user id; anything
	 * else fails with BadCredentialsException before any token is made.
	 */
	public TokenPair create(Authentication authentication, LoginContext context) {
		if (!authentication.isAuthenticated()
				|| !(authentication.getPrincipal() instanceof SecurityUserDetails principal)
				|| principal.getUserId() == null) {
			throw invalidAccess();
		}
		Instant now = now();
		Instant refreshExpiry = now.plus(properties.getToken().getRefreshTokenTimeToLive());
		// A zero or negative refresh TTL gives an expiry not after now, so it is rejected rather
		// than issuing an already dead session.
		if (!refreshExpiry.isAfter(now)) {
			throw invalidAccess();
		}
		// The refresh token is later assembled as "rt.<sessionId>.<refreshSecret>", which refresh
		// splits back apart.
		String sessionId = SecureTokenGenerator.generate();
		String refreshSecret = SecureTokenGenerator.generate();
		String userId = principal.getUserId();
		// Captured now so publish can reject the login if the account's auth version has changed
		// by the time the session is stored.
		long version = principal.getAuthVersion();
		AccessTokenCodec.IssuedToken access = tokens.issue(sessionId, userId, now, accessExpiry(now, refreshExpiry));
		// Inside a transaction the session is written only after commit, so any failure in publish
		// is raised after the token pair has been built, not here.
		afterCommit(() -> publish(sessionId, userId, version, context, refreshSecret,
				now, refreshExpiry, access));
		return pair(access, sessionId, refreshSecret, now);
	}

	public AuthenticatedSession authenticate(String accessToken) {
		AccessTokenCodec.Reference ref = tokens.verify(accessToken);
		Instant now = now();
		// Expiry is re-checked against this service's clock whichever codec produced the
		// reference.
		if (!ref.expiresAt().isAfter(now)) {
			throw invalidAccess();
		}
		LoginSession session = store.findActive(ref.sessionId(), now);
		if (session == null || !session.principal().userId().equals(ref.userId())) {
			throw invalidAccess();
		}
		UserAuthenticationPort.AuthState state = authState(ref.userId());
		// A missing or disabled account, or an auth version differing from the one saved in the
		// session, rejects the token.
		if (state == null || !state.enabled() || state.version() != session.principal().authVersion()) {
			throw invalidAccess();
		}
		validateSource(session);
		return new AuthenticatedSession(session.id(), session.principal(), session.context(), ref.expiresAt());
	}

	public TokenPair refresh(String refreshToken) {
		// Accepts only "rt." followed by two 43-character URL-safe segments, so the split below
		// always yields the prefix, the session id and the secret.
		if (refreshToken == null || !refreshToken.matches("rt\\.[A-Za-z0-9_-]{43}\\.[A-Za-z0-9_-]{43}")) {
			throw invalidRefresh();
		}
		String[] parts = refreshToken.split("\\.");
		Instant now = now();
		LoginSession previous = store.findActive(parts[1], now);
		if (previous == null) {
			throw invalidRefresh();
		}
		String oldDigest = SecureTokenGenerator.digest(parts[2]);
		if (!SecureTokenGenerator.matches(previous.refreshDigest(), oldDigest)) {
			// On a wrong secret, rotate is called with no replacement and no access token before
			// the refresh is rejected.
			store.rotate(previous, oldDigest, null, null, now);
			throw invalidRefresh();
		}
		// Any BadCredentialsException below revokes the whole session;
		// AuthenticationServiceException from storage is not caught and leaves the session in
		// place.
		try {
			validateSource(previous);
			SessionPrincipal principal = loadPrincipal(previous.principal().userId());
			if (principal.authVersion() != previous.principal().authVersion()) {
				throw invalidAccess();
			}
			String nextSecret = SecureTokenGenerator.generate();
			// Keeps id, generation, context, createdAt and expiresAt, so refreshing never extends
			// the session's lifetime; only the principal and the refresh digest change.
			LoginSession replacement = new LoginSession(previous.id(), previous.generation(), principal,
					previous.context(), SecureTokenGenerator.digest(nextSecret), previous.createdAt(),
					previous.expiresAt());
			AccessTokenCodec.IssuedToken access = tokens.issue(previous.id(), principal.userId(), now,
					accessExpiry(now, Instant.ofEpochMilli(previous.expiresAt())));
			// A false result from rotate rejects the refresh without issuing the new pair.
			if (!store.rotate(previous, oldDigest, replacement, access, now)) {
				throw invalidRefresh();
			}
			return pair(access, previous.id(), nextSecret, now);
		} catch (BadCredentialsException invalid) {
			store.revokeSession(previous.id());
			throw invalidRefresh();
		}
	}

	public void revokeSession(String sessionId) {
		store.revokeSession(sessionId);
	}

	/**
	 * Version bump happens immediately; if Redis cleanup fails after commit it is only logged,
	 * since sessions carrying the old version no longer match in authenticate.
	 */
	public void revokeUserSessions(String userId) {
		users.getObject().incrementAuthVersion(userId);
		afterCommit(() -> {
			try {
				store.revokeUserSessions(userId);
			} catch (AuthenticationServiceException redisUnavailable) {
				log.warn("会话清理延迟 userId={}，旧授权版本已失效", userId);
			}
		});
	}

	private void publish(String sessionId, String userId, long version, LoginContext context,
			String refreshSecret, Instant createdAt, Instant expiresAt,
			AccessTokenCodec.IssuedToken access) {
		// Each attempt re-reads the user's current generation and passes it to store.create; after
		// three false results the login fails with a retry message.
		for (int attempt = 0; attempt < 3; attempt++) {
			String expectedGeneration = store.currentGeneration(userId);
			// With multi-login the existing generation is kept; otherwise a fresh random
			// generation is used.
			String generation = properties.getToken().isAllowMultiLogin()
					? expectedGeneration : SecureTokenGenerator.generate();
			SessionPrincipal principal = loadPrincipal(userId);
			if (principal.authVersion() != version) {
				throw invalidAccess();
			}
			LoginSession session = new LoginSession(sessionId, generation, principal, context,
					SecureTokenGenerator.digest(refreshSecret), createdAt.toEpochMilli(), expiresAt.toEpochMilli());
			validateSource(session);
			// Redis 落库前以最新时间拒绝已到期的 Access Token
			Instant storeNow = now();
			if (!access.reference().expiresAt().isAfter(storeNow)) {
				throw invalidAccess();
			}
			if (store.create(session, expectedGeneration, access, storeNow)) {
				return;
			}
		}
		throw new BadCredentialsException("Account state changed during login; retry login");
	}

	/**
	 * Reads the auth state before and after loading the user and requires both to be enabled with
	 * equal versions, so the user record belongs to one stable version.
	 */
	private SessionPrincipal loadPrincipal(String userId) {
		UserAuthenticationPort.AuthState before = authState(userId);
		if (before == null || !before.enabled()) {
			throw invalidAccess();
		}
		SecurityUser user;
		try {
			user = users.getObject().getAuthInfoByUserId(userId);
		} catch (DataAccessException error) {
			throw new AuthenticationServiceException("Account storage is unavailable", error);
		}
		if (user == null || !userId.equals(user.getUserId()) || !Boolean.TRUE.equals(user.getIsEnable())) {
			throw invalidAccess();
		}
		UserAuthenticationPort.AuthState after = authState(userId);
		if (after == null || !after.enabled() || before.version() != after.version()) {
			throw invalidAccess();
		}
		// The version from the second state read is copied onto the user before building the
		// principal.
		user.setAuthVersion(after.version());
		return SessionPrincipal.from(user);
	}

	/**
	 * Storage failures become AuthenticationServiceException rather than credential errors.
	 */
	private UserAuthenticationPort.AuthState authState(String userId) {
		try {
			return users.getObject().getAuthState(userId);
		} catch (DataAccessException error) {
			throw new AuthenticationServiceException("Account storage is unavailable", error);
		}
	}

	/**
	 * LOCAL sessions skip validation; otherwise the first validator in order whose source matches
	 * is used, and none matching rejects the session.
	 */
	private void validateSource(LoginSession session) {
		if (session.context().source() == LoginContext.Source.LOCAL) {
			return;
		}
		validators.orderedStream()
				.filter(v -> v.source() == session.context().source())
				.findFirst()
				.orElseThrow(SessionService::invalidAccess)
				.validate(session);
	}

	/**
	 * Caps the access token at the session's end: with a 30-minute access TTL and a session ending
	 * in 10 minutes, the token expires in 10 minutes.
	 */
	private Instant accessExpiry(Instant now, Instant sessionExpiry) {
		Instant configured = now.plus(properties.getToken().getAccessTokenTimeToLive());
		return configured.isBefore(sessionExpiry) ? configured : sessionExpiry;
	}

	private static TokenPair pair(AccessTokenCodec.IssuedToken access, String sessionId,
			String refreshSecret, Instant now) {
		// toSeconds drops any sub-second remainder of the expires-in value.
		return TokenPair.bearer(access.value(), "rt." + sessionId + "." + refreshSecret,
				Duration.between(now, access.reference().expiresAt()).toSeconds());
	}

	private Instant now() {
		// Truncation keeps every issued and compared instant at whole seconds.
		return clock.instant().truncatedTo(ChronoUnit.SECONDS);
	}

	private static void afterCommit(Runnable operation) {
		// Without an active transaction the operation runs immediately on the calling thread.
		if (!TransactionSynchronizationManager.isActualTransactionActive()) {
			operation.run();
			return;
		}
		// 存在事务时延后到提交之后执行
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				operation.run();
			}
		});
	}

	/**
	 * Access failures use BadCredentialsException, which refresh relies on to detect and revoke
	 * failing sessions.
	 */
	private static BadCredentialsException invalidAccess() {
		return new BadCredentialsException("Invalid session");
	}

	private static TokenInvalidException invalidRefresh() {
		return new TokenInvalidException(ResultCode.REFRESH_TOKEN_INVALID);
	}
}
