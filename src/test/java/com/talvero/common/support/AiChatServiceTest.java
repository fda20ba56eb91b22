/*
 * Exercises AiChatService against the OpenAI-compatible endpoint configured for the test context,
 * together with PromptLoader's template lookup and rendering. Prompts are loaded by path;
 * chatEntity and chatJsonList parse the reply into a given type or a list of maps.
 */
package com.talvero.common.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.account.model.vo.PermissionAiVO;
import com.talvero.common.support.ai.AiChatService;
import com.talvero.common.support.ai.PromptLoader;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J12: AI chat through the OpenAI-compatible stand-in, and the prompt templates. */
class AiChatServiceTest extends IntegrationTest {

    @Autowired
    AiChatService ai;

    @Autowired
    PromptLoader prompts;

    @Test
    void chatEntityAndJsonList() {
        // A path that does not exist throws instead of returning empty text, as the second test
        // shows.
        String system = prompts.get("permission/system.md");
        // The reply is only checked to contain the user message.
        assertThat(ai.chat("请简短回答", "今天开会吗")).contains("今天开会吗");
        assertThat(ai.chatEntity(system, "公告管理", PermissionAiVO.class).getIconKeywords()).isNotEmpty();
        // The system prompt carries a fenced json example; the parsed result must be exactly one
        // map with the single name key.
        assertThat(ai.chatJsonList("只返回 JSON 数组，例如：\n```json\n[{\"name\": \"标题\"}]\n```", "字段"))
                .containsExactly(Map.of("name", "标题"));
    }

    @Test
    void promptsRenderTheirPlaceholdersAndRefuseUnknownNames() {
        // Both placeholders are supplied: the output must contain the value and keep no {{ marker.
        assertThat(prompts.render("codegen/system.md", Map.of("formTypes", "INPUT(输入框)", "queryTypes", "EQ")))
                .contains("INPUT(输入框)").doesNotContain("{{");
        // Leaving out queryTypes makes render throw IllegalStateException rather than leave the
        // placeholder in the text.
        assertThatThrownBy(() -> prompts.render("codegen/system.md", Map.of("formTypes", "INPUT")))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> prompts.get("missing/prompt.md")).isInstanceOf(IllegalStateException.class);
    }
}
