/*
 * Sends a system prompt and a user prompt to a chat model through one lazily built ChatClient and
 * returns the reply as trimmed text, a schema-validated bound object or a list of maps. Each
 * public method runs its call through execute, which logs the start, the elapsed milliseconds or
 * the failure and then rethrows. The client is built on first use only if a ChatModel bean exists;
 * until then each call fails with a BusinessException, which execute also logs.
 */
package com.talvero.common.support.ai;

import cn.hutool.core.util.StrUtil;

import com.talvero.common.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * AI 对话统一入口：系统提示词 + 用户提示词 -> 回复。未配置模型时各方法调用时抛出业务异常。
 * 未引入 Spring AI 依赖时整个 Bean 不装配
 */
@Service
@Slf4j
@ConditionalOnClass(name = "org.springframework.ai.chat.model.ChatModel")
@RequiredArgsConstructor
public class AiChatService {

    /**
     * Providers defer bean lookup, so this service can be created even when no chat model is
     * configured.
     */
    private final ObjectProvider<ChatModel> chatModelProvider;

    private final ObjectProvider<ChatClient.Builder> chatClientBuilderProvider;

    /**
     * Null until the first successful client() call; it is read and written only inside the
     * synchronized client().
     */
    private ChatClient chatClient;

    /**
     * 单轮对话，返回回复文本（去除首尾空白）
     */
    public String chat(String systemPrompt, String userPrompt) {
        return execute("chat", () -> {
            String content = client()
                    .prompt().system(systemPrompt).user(userPrompt)
                    .call().content();
            // blankToDefault turns a null or blank reply into "", so callers never get null; for
            // example "  ok \n" becomes "ok".
            return StrUtil.blankToDefault(content, "").trim();
        });
    }

    /**
     * 单轮对话，模型回复绑定为目标类型并校验 Schema
     */
    public <T> T chatEntity(String systemPrompt, String userPrompt, Class<T> type) {
        // The log label carries the target type's simple name, such as "chatEntity(Invoice)", so
        // log lines for different bindings can be told apart.
        return execute("chatEntity(" + type.getSimpleName() + ")", () -> client()
                .prompt().system(systemPrompt).user(userPrompt)
                .call().entity(type, spec -> spec.validateSchema()));
    }

    /**
     * 单轮对话，回复解析为字段集合列表
     */
    public List<Map<String, Object>> chatJsonList(String systemPrompt, String userPrompt) {
        return execute("chatJsonList", () -> client()
                .prompt().system(systemPrompt).user(userPrompt)
                .call().entity(new ParameterizedTypeReference<List<Map<String, Object>>>() { }));
    }

    /**
     * 懒构造对话客户端，三种对话方式共用同一实例
     */
    private synchronized ChatClient client() {
        // Because the method is synchronized, concurrent first calls build only one client; if the
        // model check fails the field stays null and the next call checks again.
        if (this.chatClient == null) {
            if (this.chatModelProvider.getIfAvailable() == null) {
                throw new BusinessException("AI 功能未开启，请将 spring.ai.model.chat 置为 openai 并配置 spring.ai.openai.api-key");
            }
            log.info("AI 对话客户端初始化");
            this.chatClient = this.chatClientBuilderProvider.getObject().build();
        }
        return this.chatClient;
    }

    /**
     * 包一层调用：统一打印开始 / 完成耗时 / 失败，异常原样向上抛
     */
    private <T> T execute(String operation, Supplier<T> call) {
        log.info("AI 调用开始, {}", operation);
        long start = System.nanoTime();
        try {
            T result = call.get();
            // Elapsed time uses nanoTime and is truncated to whole milliseconds.
            log.info("AI 调用完成, {} 耗时 {} ms", operation, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            return result;
        } catch (RuntimeException e) {
            // Passing e as the last argument lets SLF4J print the stack trace; the same exception
            // is then rethrown unchanged.
            log.error("AI 调用失败, {} 耗时 {} ms", operation, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), e);
            throw e;
        }
    }
}
