/*
 * Binds settings under the codegen prefix into a single Spring bean, which is created only when
 * features.codegen is "true". Nested classes hold the default package and module names, plus a
 * path, subpackage and extension for each template. resolvePermissionPrefix combines the
 * permissionNamespaces map with an entity name to build a "namespace:resource" string.
 */
package com.talvero.codegen.property;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 代码生成配置属性。
 * <p>
 * 通过 {@code codegen.*} 配置，集中管理代码生成模块各类参数：
 * <ul>
 *     <li>{@link DefaultConfig} — 默认包名、模块名</li>
 *     <li>模板配置 — 按模板名映射模板路径、子包名、文件扩展名</li>
 *     <li>权限命名空间 — 模块名到权限前缀的映射</li>
 *     <li>其他 — 脚手架名、Web 模块名与包名、前端下载文件名、排除的表</li>
 * </ul>
 */
@Data
@ConditionalOnProperty(prefix = "features", name = "codegen", havingValue = "true")
@Component
@ConfigurationProperties(prefix = "codegen")
public class CodegenProperties {

    /**
     * 默认配置，包名和模块名的缺省值。
     */
    private DefaultConfig defaultConfig;

    /**
     * 模板配置，key 为模板名。
     */
    private Map<String, TemplateConfig> templateConfigs = MapUtil.newHashMap(true);

    /**
     * 权限命名空间，key 为模块名，value 为权限前缀命名空间。
     */
    private Map<String, String> permissionNamespaces = MapUtil.newHashMap(true);

    /**
     * 后端脚手架工程名。
     */
    private String backendAppName;

    /**
     * 后端脚手架模块名。
     */
    private String backendModule;

    /**
     * Web 模块名。
     */
    private String webModule = "fass-web-api";

    /**
     * Web Controller 生成包名。
     */
    private String webPackage = "com.talvero.web.api";

    /**
     * 前端脚手架工程名。
     */
    private String frontendAppName;

    /**
     * 前端生成代码下载文件名。
     */
    private String downloadFileName;

    /**
     * 不参与生成的表列表。
     */
    private List<String> excludeTables;

    /**
     * 默认配置（包名/模块名）。
     */
    @Data
    public static class DefaultConfig {

        /**
         * No default is set here, so this stays null unless codegen.default-config.package-name is
         * bound.
         */
        private String packageName;

        private String moduleName;

    }

    /**
     * 模板配置，按模板名映射对应的模板路径、子包名、文件扩展名。
     */
    @Data
    public static class TemplateConfig {

        private String templatePath;

        private String subpackageName;

        /**
         * Defaults to ".java", so a template entry that omits the extension keeps this value; a
         * bound value replaces it entirely.
         */
        private String extension = ".java";

    }

    /**
     * 解析最终权限前缀。
     *
     * @param moduleName 生成模块名
     * @param entityName 实体名（或字段名），会被转为中划线小写形式
     * @return 权限前缀，如：system:user, demo:demo-content
     */
    public String resolvePermissionPrefix(String moduleName, String entityName) {
        // 通过模块名获取权限命名空间，取不到则回退为模块名
        String namespace = permissionNamespaces.getOrDefault(moduleName, moduleName);
        // Camel case becomes lower-case words joined by '-', for example "DemoContent" becomes
        // "demo-content" and "User" becomes "user".
        String resourceName = StrUtil.toSymbolCase(entityName, '-');
        // If "system" has no namespace entry, the module name is used instead, so ("system",
        // "User") gives "system:user".
        return namespace + ":" + resourceName;
    }

}
