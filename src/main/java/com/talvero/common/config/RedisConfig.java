/*
 * Registers the shared RedisTemplate bean, with UTF-8 string keys and values written in their
 * toString form.
 */
package com.talvero.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis 模板：键为字符串，值按文本写入，Lua 脚本可直接 tonumber 读取数值参数。
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(StringRedisSerializer.UTF_8);
        // A Long 42 is stored as the text "42" rather than as a serialized object, which is what
        // lets a script read it as a number.
        template.setValueSerializer(new GenericToStringSerializer<>(Object.class));
        return template;
    }
}
