/*
 * Counts requests per key in a Redis sorted set, with one member per accepted request scored by
 * its timestamp in milliseconds. The Lua script runs atomically, so pruning, counting and adding
 * cannot interleave between concurrent callers.
 */
package com.talvero.common.ratelimit;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

/**
 * Redis 滑动窗口计数器。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RedisSlidingWindowRateLimiter {

    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * Entries scored at most now minus window are removed, since the bound is inclusive. Example
     * with capacity 3: with two live entries the request is added and 3 is returned; with three,
     * nothing is added and 4 is returned. PEXPIRE adds one second beyond the window so an idle key
     * expires.
     */
    private static final DefaultRedisScript<Long> SCRIPT = new DefaultRedisScript<>("""
            local key = KEYS[1]
            local now = tonumber(ARGV[1])
            local window = tonumber(ARGV[2])
            redis.call('ZREMRANGEBYSCORE', key, 0, now - window)
            local count = redis.call('ZCARD', key)
            if count >= tonumber(ARGV[4]) then return count + 1 end
            redis.call('ZADD', key, now, ARGV[3])
            redis.call('PEXPIRE', key, window + 1000)
            return count + 1
            """, Long.class);

    /**
     * 滑动窗口计数。
     *
     * @param redisKey     限流键
     * @param windowMillis 窗口大小（毫秒）
     * @param capacity     窗口内允许的请求数上限
     * @return 窗口内累计请求数（含本次）；达到上限时本次不入窗口，仍返回当前计数 + 1；Redis 异常时返回 null（Fail-Open）
     */
    public Long count(String redisKey, long windowMillis, int capacity) {
        try {
            // Arguments map to ARGV in order: now, window, a random member so requests in the same
            // millisecond stay distinct, and capacity.
            return redisTemplate.execute(SCRIPT, List.of(redisKey),
                    System.currentTimeMillis(), windowMillis, UUID.randomUUID().toString(), capacity);
        } catch (Exception e) {
            log.debug("限流 Redis 异常，本次未计数（Fail-Open）  key={}", redisKey, e);
            return null;
        }
    }
}
