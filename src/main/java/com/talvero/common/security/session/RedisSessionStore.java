/*
 * Keeps login sessions, per-user generations, refresh-use markers and access-token references in
 * Redis, with Lua scripts so that each check-and-write is atomic. currentGeneration reads or seeds
 * a user's generation; a session stamped with it is stored by create only if that generation is
 * unchanged. findActive and rotate treat a session as dead once it expires or the user's
 * generation key changes or vanishes. rotate swaps in a replacement for a matching refresh digest
 * and marks the used digest to detect replay. Redis and JSON errors surface as
 * AuthenticationServiceException.
 */
package com.talvero.common.security.session;

import com.talvero.common.security.token.AccessTokenCodec;
import com.talvero.common.security.token.SecureTokenGenerator;

import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * 会话、用户代际与刷新防重放状态的单一状态边界。
 */
@Component
public class RedisSessionStore {

    private static final String PREFIX = "auth:v3:";
    private static final String GENERATIONS = PREFIX + "user-generation:";
    /**
     * Repeats of a used refresh digest within this many milliseconds are only refused; later
     * repeats delete the session.
     */
    private static final long REFRESH_OVERLAP_MILLIS = 5_000L;

    /**
     * Returns the existing generation, or stores ARGV[1] with a 60-second expiry; create later
     * stretches that expiry to at least the session lifetime.
     */
    private static final DefaultRedisScript<String> CURRENT =
            new DefaultRedisScript<>("""
                    local generation = redis.call('GET', KEYS[1])
                    if generation then return generation end
                    redis.call('SET', KEYS[1], ARGV[1], 'PX', 60000)
                    return ARGV[1]
                    """, String.class);

    /**
     * Returns the raw JSON only if the session exists, its expiresAt is after ARGV[2] (now in ms),
     * and the key ARGV[1] plus the stored userId still holds the session's generation.
     */
    private static final DefaultRedisScript<String> FIND =
            new DefaultRedisScript<>("""
                    local raw = redis.call('GET', KEYS[1])
                    if not raw then return nil end
                    local session = cjson.decode(raw)
                    if tonumber(session.expiresAt) <= tonumber(ARGV[2])
                        or redis.call('GET', ARGV[1] .. session.principal.userId) ~= session.generation then
                        return nil
                    end
                    return raw
                    """, String.class);

    /**
     * Returns 0 unless the user's generation equals ARGV[1] and the session key is free. It then
     * writes ARGV[2] as the generation with a TTL of at least the session lifetime, stores the
     * session for ARGV[4] ms, and writes the access reference only when ARGV[5] is non-empty.
     */
    private static final DefaultRedisScript<Long> CREATE =
            new DefaultRedisScript<>("""
                    local generation = redis.call('GET', KEYS[2])
                    if generation ~= ARGV[1] or redis.call('EXISTS', KEYS[1]) == 1 then
                        return 0
                    end
                    local lifetime = math.max(redis.call('PTTL', KEYS[2]), tonumber(ARGV[4]))
                    redis.call('SET', KEYS[2], ARGV[2], 'PX', lifetime)
                    redis.call('SET', KEYS[1], ARGV[3], 'PX', ARGV[4])
                    if ARGV[5] ~= '' then
                        redis.call('SET', KEYS[3], ARGV[5], 'PX', ARGV[6])
                    end
                    return 1
                    """, Long.class);

    /**
     * Returns 0 for a missing, expired or old-generation session. For a digest that is not
     * current, an existing used-marker older than ARGV[7] deletes the session: with now=20000 and
     * consumedAt=10000, 10000>5000 revokes it. With a matching digest, it records the use time,
     * overwrites the session, and optionally stores the access reference.
     */
    private static final DefaultRedisScript<Long> ROTATE =
            new DefaultRedisScript<>("""
                    local raw = redis.call('GET', KEYS[1])
                    if not raw then return 0 end
                    local session = cjson.decode(raw)
                    local now = tonumber(ARGV[3])
                    if redis.call('GET', KEYS[2]) ~= session.generation or tonumber(session.expiresAt) <= now then
                        return 0
                    end
                    if session.refreshDigest ~= ARGV[1] then
                        local consumedAt = redis.call('GET', KEYS[3])
                        -- 短时间内的并发刷新只拒绝重复请求；较晚的已用凭证重放撤销整条会话
                        if consumedAt and now - tonumber(consumedAt) > tonumber(ARGV[7]) then
                            redis.call('DEL', KEYS[1])
                        end
                        return 0
                    end
                    if ARGV[2] == '' then return 0 end
                    redis.call('SET', KEYS[3], ARGV[3], 'PX', ARGV[4])
                    redis.call('SET', KEYS[1], ARGV[2], 'PX', ARGV[4])
                    if ARGV[5] ~= '' then
                        redis.call('SET', KEYS[4], ARGV[5], 'PX', ARGV[6])
                    end
                    return 1
                    """, Long.class);

    private final StringRedisTemplate redis;
    private final JsonMapper json;

    public RedisSessionStore(StringRedisTemplate redis, JsonMapper json) {
        this.redis = redis;
        this.json = json;
    }

    /**
     * The random value is kept only when no generation exists yet; a null result is treated as a
     * storage failure.
     */
    public String currentGeneration(String userId) {
        return execute(() -> {
            String generation = redis.execute(CURRENT, List.of(GENERATIONS + userId),
                    SecureTokenGenerator.generate());
            if (generation == null) throw new AuthenticationServiceException("Session storage is unavailable");
            return generation;
        });
    }

    /**
     * With the key gone, FIND and ROTATE reject every existing session of this user, and the next
     * currentGeneration call seeds a new value.
     */
    public void revokeUserSessions(String userId) {
        execute(() -> redis.delete(GENERATIONS + userId));
    }

    public void revokeSession(String sessionId) {
        execute(() -> redis.delete(sessionKey(sessionId)));
    }

    /**
     * True only when the script returns 1; TTLs are sent as remaining milliseconds, at least 1.
     */
    public boolean create(LoginSession session, String expectedGeneration,
                          AccessTokenCodec.IssuedToken accessToken, Instant now) {
        return execute(() -> Long.valueOf(1L).equals(redis.execute(CREATE,
                List.of(sessionKey(session.id()), GENERATIONS + session.principal().userId(),
                        accessKey(accessToken)),
                expectedGeneration, session.generation(), json.writeValueAsString(session),
                remaining(session.expiresAt(), now), accessJson(accessToken), accessRemaining(accessToken, now))));
    }

    /**
     * Null means missing, expired or revoked. GENERATIONS is passed as a prefix so the script can
     * build the user's key from the stored userId.
     */
    public LoginSession findActive(String sessionId, Instant now) {
        return execute(() -> {
            String raw = redis.execute(FIND, List.of(sessionKey(sessionId)), GENERATIONS,
                    Long.toString(now.toEpochMilli()));
            return raw == null ? null : json.readValue(raw, LoginSession.class);
        });
    }

    public AccessTokenCodec.Reference findAccessToken(String digest) {
        return execute(() -> {
            String raw = redis.opsForValue().get(PREFIX + "access:" + digest);
            return raw == null ? null : json.readValue(raw, AccessTokenCodec.Reference.class);
        });
    }

    /**
     * A null accessToken points the fourth key at the session key with an empty value, so it is
     * never written. A null replacement sends "", so a matching digest returns false without being
     * marked used.
     */
    public boolean rotate(LoginSession previous, String presentedDigest, LoginSession replacement,
                          AccessTokenCodec.IssuedToken accessToken, Instant now) {
        return execute(() -> Long.valueOf(1L).equals(redis.execute(ROTATE,
                List.of(sessionKey(previous.id()), GENERATIONS + previous.principal().userId(),
                        PREFIX + "refresh-used:" + previous.id() + ":" + presentedDigest,
                        accessToken == null ? sessionKey(previous.id()) : accessKey(accessToken)),
                presentedDigest, replacement == null ? "" : json.writeValueAsString(replacement),
                Long.toString(now.toEpochMilli()), remaining(previous.expiresAt(), now),
                accessToken == null ? "" : accessJson(accessToken),
                accessToken == null ? "1" : accessRemaining(accessToken, now),
                Long.toString(REFRESH_OVERLAP_MILLIS))));
    }

    /**
     * An empty string tells the scripts to skip storing a reference.
     */
    private String accessJson(AccessTokenCodec.IssuedToken token) {
        return token.lookupDigest() == null ? "" : json.writeValueAsString(token.reference());
    }

    /**
     * Without a lookup digest this falls back to the session key, which is then never written
     * because accessJson is empty.
     */
    private static String accessKey(AccessTokenCodec.IssuedToken token) {
        return token.lookupDigest() == null
                ? sessionKey(token.reference().sessionId())
                : PREFIX + "access:" + token.lookupDigest();
    }

    private static String accessRemaining(AccessTokenCodec.IssuedToken token, Instant now) {
        return remaining(token.reference().expiresAt().toEpochMilli(), now);
    }

    /**
     * Clamps to at least 1 because Redis rejects a zero or negative PX: expiresAt 1000 with now
     * 1500 gives "1".
     */
    private static String remaining(long expiresAt, Instant now) {
        return Long.toString(Math.max(1L, expiresAt - now.toEpochMilli()));
    }

    private static String sessionKey(String sessionId) {
        return PREFIX + "session:" + sessionId;
    }

    /**
     * Wraps Redis and Jackson errors with their cause; AuthenticationServiceException thrown
     * inside the operation passes through unchanged.
     */
    private static <T> T execute(Supplier<T> operation) {
        try {
            return operation.get();
        } catch (DataAccessException exception) {
            throw new AuthenticationServiceException("Session storage is unavailable", exception);
        } catch (JacksonException exception) {
            throw new AuthenticationServiceException("Session data cannot be read", exception);
        }
    }
}
