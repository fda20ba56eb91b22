/*
 * Signs and checks HS256 JWT access tokens with a symmetric key from SecurityProperties, active
 * when security.token.type is jwt or unset. issue puts the session id in "sid" and the user id in
 * the subject, adds the fixed issuer and audience, a random jti and token_use "access", and marks
 * the header typ as at+jwt. verify lets the decoder check signature, timestamps, issuer and
 * audience, then checks typ, token_use, sid shape and timestamps itself. No lookup digest is
 * produced, since verification needs no stored state.
 */
package com.talvero.common.security.token;

import com.talvero.common.security.config.SecurityProperties;
import com.nimbusds.jose.jwk.source.ImmutableSecret;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.JwtIssuerValidator;
import org.springframework.security.oauth2.jwt.JwtTimestampValidator;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.stereotype.Component;

/** JWT HS256 Access Token；Redis 会话是唯一可撤销事实，JWT 不承载任何角色或聚合判定 */
@Component
@ConditionalOnProperty(prefix = "security.token", name = "type", havingValue = "jwt", matchIfMissing = true)
public class JwtAccessTokenCodec implements AccessTokenCodec {

	private static final String ISSUER = "fass";
	private static final String AUDIENCE = "fass-api";
	private final JwtEncoder encoder;
	private final JwtDecoder decoder;

	public JwtAccessTokenCodec(SecurityProperties properties, Clock clock) {
		// The key is the UTF-8 bytes of the configured secret string.
		SecretKeySpec key = new SecretKeySpec(properties.getToken().getJwt().getSecretKey()
				.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		encoder = new NimbusJwtEncoder(new ImmutableSecret<>(key));
		NimbusJwtDecoder nimbus = NimbusJwtDecoder.withSecretKey(key)
				.macAlgorithm(MacAlgorithm.HS256)
				.validateType(false)
				.build();
		// Zero skew gives no grace beyond exp and nbf, measured on the injected clock.
		JwtTimestampValidator timestamp = new JwtTimestampValidator(Duration.ZERO);
		timestamp.setClock(clock);
		nimbus.setJwtValidator(new DelegatingOAuth2TokenValidator<Jwt>(new OAuth2TokenValidator[] {timestamp,
				new JwtIssuerValidator(ISSUER),
				new JwtClaimValidator<List<String>>("aud", aud -> aud != null && aud.contains(AUDIENCE))}));
		decoder = nimbus;
	}

	@Override
	public IssuedToken issue(String sessionId, String userId, Instant issuedAt, Instant expiresAt) {
		JwtClaimsSet claims = JwtClaimsSet.builder()
				.issuer(ISSUER)
				.audience(List.of(AUDIENCE))
				.subject(userId)
				.id(SecureTokenGenerator.generate())
				.issuedAt(issuedAt)
				.expiresAt(expiresAt)
				.claim("sid", sessionId)
				.claim("token_use", "access")
				.build();
		JwsHeader header = JwsHeader.with(MacAlgorithm.HS256).type("at+jwt").build();
		String token = encoder.encode(JwtEncoderParameters.from(header, claims)).getTokenValue();
		return new IssuedToken(token, new Reference(sessionId, userId, expiresAt), null);
	}

	@Override
	public Reference verify(String token) {
		// Null or over-long input is rejected before any parsing.
		if (token == null || token.length() > 4096) {
			throw invalid();
		}
		try {
			Jwt jwt = decoder.decode(token);
			String sessionId = jwt.getClaimAsString("sid");
			if (!"at+jwt".equals(jwt.getHeaders().get("typ"))
					|| !"access".equals(jwt.getClaimAsString("token_use"))
					|| sessionId == null || !sessionId.matches("[A-Za-z0-9_-]{43}")
					|| jwt.getExpiresAt() == null || jwt.getIssuedAt() == null) {
				throw invalid();
			}
			return new Reference(sessionId, jwt.getSubject(), jwt.getExpiresAt());
		} catch (JwtException | IllegalArgumentException payloadMalformed) {
			throw invalid();
		}
	}

	private static BadCredentialsException invalid() {
		return new BadCredentialsException("Invalid access token");
	}
}
