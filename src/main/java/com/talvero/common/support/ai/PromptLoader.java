/*
 * Loads every prompt markdown file on the classpath into memory once after construction, keyed by
 * its path below prompts/, and serves them by name. render fills {{key}} placeholders from a map
 * in a single left-to-right pass, so text inserted for one placeholder is never scanned again. An
 * unknown name, a placeholder with no entry in the map or an unclosed placeholder throws
 * IllegalStateException rather than returning partial text.
 */
package com.talvero.common.support.ai;

import cn.hutool.core.util.StrUtil;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 提示词加载器：启动期扫描 {@code classpath*:prompts/**\/*.md} 载入全部模板，业务通过名称取用。
 *
 * <p>名称取文件在 {@code prompts/} 之后的相对路径（含 {@code .md} 后缀）；
 * 文件内容按 UTF-8 读取并去除首尾空白后作为提示词全文，同名时后载入的覆盖先载入的。
 *
 * <p>模板支持简单占位：正文中 {@code {{key}}} 形式的占位符在运行期由 {@link #render} 替换。
 */
@Component
@Slf4j
public class PromptLoader {

    /**
     * 提示词模板扫描通配：classpath* 同时扫描本地目录与依赖 jar 内的资源
     */
    private static final String LOCATION = "classpath*:prompts/**/*.md";

    /**
     * 目录片段，据此从资源 URL 中截取相对路径作为提示词名称
     */
    private static final String DIRECTORY = "prompts/";

    /**
     * 提示词全文缓存，名称 → 内容
     */
    private final Map<String, String> prompts = new ConcurrentHashMap<>();

    /**
     * Runs once after construction; an IOException from any resource aborts loading and surfaces
     * as IllegalStateException.
     */
    @PostConstruct
    public void load() {
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver().getResources(LOCATION);
            for (Resource resource : resources) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // Trimming means leading and trailing whitespace in a file never becomes part
                    // of the prompt.
                    String content = StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8).trim();
                    this.prompts.put(resolveName(resource), content);
                }
            }
            log.info("提示词载入完成, {} 个", this.prompts.size());
        } catch (IOException e) {
            throw new IllegalStateException("提示词载入失败", e);
        }
    }

    /**
     * 按名称取提示词，名称不存在直接失败
     */
    public String get(String name) {
        String prompt = this.prompts.get(name);
        if (prompt == null) {
            throw new IllegalStateException("提示词不存在：" + name);
        }
        return prompt;
    }

    /**
     * 渲染提示词：取模板后把 {@code {{key}}} 逐一替换为 {@code variables} 中的值（值为 null 时取空串），
     * 每一处占位都必须在 {@code variables} 中出现且已闭合，否则直接失败
     */
    public String render(String name, Map<String, String> variables) {
        String template = get(name);
        StringBuilder prompt = new StringBuilder(template.length());
        int after = 0;
        int index;
        // after marks the end of the last consumed placeholder; each pass copies literal text from
        // after up to the next "{{".
        while ((index = template.indexOf("{{", after)) >= 0) {
            int end = template.indexOf("}}", index + 2);
            // Without closing braces the key is just the rest of the template and is used only for
            // the error below; for example "Hi {{name}}!" with name=Ann gives key "name" and
            // output "Hi Ann!".
            String key = end < 0 ? template.substring(index) : template.substring(index + 2, end);
            // containsKey rather than get, so a key mapped to null is accepted and rendered as an
            // empty string.
            if (end < 0 || !variables.containsKey(key)) {
                throw new IllegalStateException("提示词 " + name + " 存在未替换的占位符：" + template.substring(index, end < 0 ? template.length() : end + 2));
            }
            prompt.append(template, after, index).append(StrUtil.nullToEmpty(variables.get(key)));
            // Skips past "}}"; a stray "}}" with no "{{" before it is copied verbatim.
            after = end + 2;
        }
        return prompt.append(template, after, template.length()).toString();
    }

    /**
     * 从资源 URL 中取 {@value #DIRECTORY} 末次出现处之后的相对路径，作为提示词名称
     */
    private String resolveName(Resource resource) throws IOException {
        // A URL ending in "/prompts/chat/summary.md" yields "chat/summary.md"; lastIndexOf picks
        // the innermost prompts/ when it appears more than once.
        String url = resource.getURL().toString();
        int index = url.lastIndexOf(DIRECTORY);
        if (index < 0) {
            throw new IllegalStateException("提示词路径异常：" + url);
        }
        return url.substring(index + DIRECTORY.length());
    }
}
