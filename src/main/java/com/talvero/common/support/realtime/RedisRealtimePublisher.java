/*
 * Publishes realtime messages as JSON over Redis pub/sub. broadcast sends one event on a channel.
 * sendBatches walks a receiver list in fixed-size keyset pages and publishes one message per page.
 * Both use the injected template and JsonMapper and keep no state between calls.
 */
package com.talvero.common.support.realtime;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/**
 * 基于 Redis 发布订阅的实时推送，由连接层订阅频道后转发给在线用户。
 */
@Component
@RequiredArgsConstructor
public class RedisRealtimePublisher implements RealtimePublisher {

    /**
     * Page size asked of receiverGen; a page of exactly this size means more may follow.
     */
    private static final int BATCH_SIZE = 500;

    private final StringRedisTemplate redis;
    private final JsonMapper json;

    @Override
    public void broadcast(String channel, String event, Object payload) {
        // Map.of rejects null values, so a null event or payload throws NullPointerException
        // before anything is sent; the same holds for the payload in sendBatches.
        redis.convertAndSend(channel, json.writeValueAsString(Map.of("event", event, "payload", payload)));
    }

    /**
     * Pages through the receivers from the empty cursor, each page after the last id of the one
     * before, and publishes each page with the payload; a short page is the last.
     */
    @Override
    public void sendBatches(String target, Object payload, BiFunction<String, Integer, List<String>> receiverGen) {
        String after = "";
        List<String> receivers;
        // Example: 1,200 receivers give pages of 500, 500 and 200, and the short third page ends
        // the loop. With exactly 1,000, the third call returns empty and the method returns
        // without publishing again.
        do {
            receivers = receiverGen.apply(after, BATCH_SIZE);
            if (receivers.isEmpty()) {
                return;
            }
            redis.convertAndSend(target, json.writeValueAsString(Map.of("receivers", receivers, "payload", payload)));
            // The last id of this page becomes the cursor for the next call, so receiverGen must
            // return ids in a stable order.
            after = receivers.get(receivers.size() - 1);
        } while (receivers.size() == BATCH_SIZE);
    }
}
