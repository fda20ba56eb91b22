// Stand-in for an OpenAI-compatible chat endpoint, which cannot be had here. It lets the code run and
// computes each reply from the request alone; it is no language model.
package com.talvero.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POST .../chat/completions on loopback. Where the request asks for JSON, the reply is the
 * first JSON example (a ```json block) that the system prompt holds; otherwise a short text made from
 * the user's message.
 */
public final class AiChatStub {

    private static final Pattern JSON_EXAMPLE = Pattern.compile("```json\\s*(.*?)```", Pattern.DOTALL);
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;

    public AiChatStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            if (exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                body = json.writeValueAsBytes(completion(json.readTree(exchange.getRequestBody())));
            } else {
                status = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL to give the client, e.g. http://127.0.0.1:PORT/v1. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A request with stream set to true still gets one JSON body here, whereas the OpenAI chat API
     * then answers with server-sent events.
     */
    private Map<String, Object> completion(JsonNode request) {
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        for (JsonNode message : request.path("messages")) {
            String text = text(message.path("content"));
            ("system".equals(message.path("role").asText()) ? system : user).append(text).append('\n');
        }
        boolean wantsJson = request.path("response_format").path("type").asText().startsWith("json")
                || user.toString().contains("JSON") || system.toString().contains("JSON");
        Matcher example = JSON_EXAMPLE.matcher(system);
        String content = wantsJson && example.find()
                ? example.group(1).trim()
                : "摘要：" + abbreviate(user.toString().trim());
        // Token usage is always reported as zero, unlike the OpenAI API, which counts the prompt
        // and reply tokens.
        return Map.of(
                "id", "chatcmpl-stub",
                "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000,
                "model", request.path("model").asText("stub"),
                "choices", new Object[]{Map.of(
                        "index", 0,
                        "message", Map.of("role", "assistant", "content", content),
                        "finish_reason", "stop")},
                "usage", Map.of("prompt_tokens", 0, "completion_tokens", 0, "total_tokens", 0));
    }

    private static String text(JsonNode content) {
        if (content.isArray()) {
            StringBuilder text = new StringBuilder();
            content.forEach(part -> text.append(part.path("text").asText()));
            return text.toString();
        }
        return content.asText();
    }

    private static String abbreviate(String text) {
        return text.length() <= 200 ? text : text.substring(0, 200);
    }
}
