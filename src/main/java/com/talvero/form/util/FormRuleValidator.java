/*
 * Parses form rule JSON under size, nesting and node-count limits, and uses it to check rule
 * definitions, validate submitted data and pick out parts of that data. Every public entry point
 * parses through read, then walks the rule array and each node's "children" array.
 * validateAndFilter keeps only the data keys named by a rule's field and gathers every validation
 * error into one exception. attachments collects file entries and rich-text content by control
 * type, and resolveTitles builds a field-to-title map.
 */
package com.talvero.form.util;

import cn.hutool.core.util.StrUtil;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.util.InputLimits;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 对表单数据按控件规则校验后只取所需字段。 */
public final class FormRuleValidator {

	/**
	 * Shared parser limits apply to every parse in the class, since all parsing goes through read:
	 * nesting deeper than 32 levels, strings over 256 KiB and numbers over 128 characters are
	 * rejected.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(JsonFactory.builder()
			.streamReadConstraints(StreamReadConstraints.builder()
					.maxNestingDepth(32).maxStringLength(256 * 1024).maxNumberLength(128).build())
			.build());

	/**
	 * Passes the text to InputLimits.text with a 1 MiB cap, parses it, and returns null when the
	 * parser yields no tree.
	 */
	private static JsonNode read(String text) throws Exception {
		InputLimits.text(text, 1024 * 1024);
		JsonNode root = OBJECT_MAPPER.readTree(text);
		if (root == null) {
			return null;
		}
		// A depth-first walk with an explicit stack counts every node, root and leaves included. A
		// wide but shallow tree that passes the nesting limit therefore still fails past 10000
		// nodes.
		ArrayDeque<JsonNode> pending = new ArrayDeque<>();
		pending.add(root);
		int nodes = 0;
		while (!pending.isEmpty()) {
			JsonNode node = pending.removeLast();
			if (++nodes > 10000) {
				throw new BusinessException("表单节点数量超过限制");
			}
			node.elements().forEachRemaining(pending::add);
		}
		return root;
	}

	private FormRuleValidator() {
	}

	/**
	 * Null rules and null or blank options are skipped, and an empty rule array passes here,
	 * unlike in validateRule. A BusinessException keeps its own message; any other failure, such
	 * as malformed JSON, becomes one generic format error.
	 */
	public static void checkDefinition(String formJson, String optionsJson) {
		try {
			if (formJson != null) {
				JsonNode rules = read(formJson);
				if (rules == null || !rules.isArray()) {
					throw new BusinessException("表单规则必须为数组");
				}
				checkNodes(rules);
			}
			if (optionsJson != null && !optionsJson.isBlank()) {
				// Options get a 256 KiB cap on top of the 1 MiB one that read applies.
				InputLimits.text(optionsJson, 256 * 1024);
				JsonNode options = read(optionsJson);
				if (options == null || !options.isObject()) {
					throw new BusinessException("表单配置必须为对象");
				}
			}
		} catch (BusinessException error) {
			throw error;
		} catch (Exception error) {
			throw new BusinessException("表单规则或配置格式错误");
		}
	}

	/**
	 * @param formJson 表单规则 JSON
	 * @param data     提交的数据
	 * @return 仅包含规则内字段的数据
	 */
	public static Map<String, Object> validateAndFilter(String formJson, Map<String, Object> data) {
		// The data goes to InputLimits.structure before the rules are even parsed.
		InputLimits.structure(data);
		JsonNode rules;
		try {
			rules = read(formJson);
		} catch (Exception e) {
			throw new BusinessException("表单规则解析失败");
		}
		if (rules == null || !rules.isArray()) {
			throw new BusinessException("表单规则格式非法");
		}
		Map<String, Object> filtered = new LinkedHashMap<>();
		List<String> errors = new ArrayList<>();
		// Errors are gathered across all fields rather than stopping at the first one, so the
		// caller sees every problem in a single message joined by "；".
		walk(rules, data, filtered, errors);
		if (!errors.isEmpty()) {
			throw new BusinessException(String.join("；", errors));
		}
		return filtered;
	}

	/** 按规则收集文件上传控件中已选文件的 ID/URL 及富文本内容。 */
	public record Attachments(List<FileInfo> files, String html) {
	}

	/**
	 * Only fcEditor and FileUpload rules contribute, and fields with empty values are skipped.
	 * Editor text must be a string and is appended with a trailing newline. Upload values must be
	 * collections of maps, each with string id and url. Any other failure maps to a generic parse
	 * error.
	 */
	public static Attachments attachments(String formJson, Map<String, Object> data) {
		ArrayList<FileInfo> files = new ArrayList<>();
		StringBuilder html = new StringBuilder();
		try {
			ArrayDeque<JsonNode> pending = new ArrayDeque<>();
			// read returns null when there is no content, and ArrayDeque rejects null. That case
			// therefore ends in the generic error below.
			pending.add(read(formJson));
			while (!pending.isEmpty()) {
				for (JsonNode rule : pending.removeLast()) {
				if (rule.path("children").isArray()) {
					pending.add(rule.path("children"));
				}
				String type = rule.path("type").asText();
				Object value = data.get(rule.path("field").asText());
				if (isEmpty(value)) {
					continue;
				}
				if ("fcEditor".equals(type)) {
					if (value instanceof String text) {
						html.append(text).append('\n');
					} else {
						throw new BusinessException("富文本字段必须为文本");
					}
				} else if ("FileUpload".equals(type)) {
					if (value instanceof Collection<?> items) {
						for (Object item : items) {
							if (item instanceof Map<?, ?> entry && entry.get("id") instanceof String id
									&& entry.get("url") instanceof String url) {
								FileInfo file = new FileInfo();
								file.setId(id);
								file.setUrl(url);
								files.add(file);
								// The count spans all upload fields of the record. For example,
								// two fields with 60 files each fail on the 101st file.
								if (files.size() > 100) {
									throw new BusinessException("每条记录最多 100 个附件");
								}
							} else {
								throw new BusinessException("附件缺少文件 ID 或地址，请重新上传");
							}
						}
					} else {
						throw new BusinessException("附件字段必须为文件数组");
					}
				}
					}
			}
			return new Attachments(files, html.toString());
		} catch (BusinessException error) {
			throw error;
		} catch (Exception error) {
			throw new BusinessException("表单附件规则解析失败");
		}
	}

	/**
	 * 校验表单规则 JSON 是否为合法的规则数组，通过则原样返回。
	 *
	 * @param formJson 表单规则 JSON
	 * @return 校验合格的原规则 JSON
	 */
	public static String validateRule(String formJson) {
		JsonNode rules;
		try {
			rules = read(formJson);
		} catch (Exception e) {
			throw new BusinessException("表单规则解析失败");
		}
		// Unlike checkDefinition, an empty array is rejected here. On success the caller gets the
		// input string back unchanged, not re-serialized.
		if (rules == null || !rules.isArray() || rules.isEmpty()) {
			throw new BusinessException("表单规则格式非法：应为非空数组");
		}
		checkNodes(rules);
		return formJson;
	}

	/**
	 * Every node needs a textual type. Only nodes without a non-empty children array must also
	 * carry a textual field, so a node with "children": [] is treated as a field node.
	 */
	private static void checkNodes(JsonNode nodes) {
		for (JsonNode node : nodes) {
			if (node == null || !node.isObject()) {
				throw new BusinessException("表单规则格式非法：节点必须为对象");
			}
			if (!node.path("type").isTextual()) {
				throw new BusinessException("表单规则格式非法：节点缺少 type");
			}
			JsonNode children = node.get("children");
			if (children != null && children.isArray() && !children.isEmpty()) {
				checkNodes(children);
			} else if (!node.path("field").isTextual()) {
				throw new BusinessException("表单规则格式非法：字段节点缺少 field");
			}
		}
	}

	/** 从表单规则提取 field -> title 标题映射。 */
	public static Map<String, String> resolveTitles(String formJson) {
		Map<String, String> titles = new LinkedHashMap<>();
		// Blank input yields an empty map. Any failure while parsing or collecting leaves the map
		// as filled so far.
		if (StrUtil.isBlank(formJson)) {
			return titles;
		}
		try {
			collectTitles(read(formJson), titles);
		} catch (Exception ignored) {
			// 规则解析失败时返回已收集到的映射
		}
		return titles;
	}

	/**
	 * Nodes are visited in document order, parent before children, and putIfAbsent keeps the first
	 * title seen for a repeated field.
	 */
	private static void collectTitles(JsonNode nodes, Map<String, String> titles) {
		for (JsonNode node : nodes) {
			if (node == null || !node.isObject()) {
				continue;
			}
			JsonNode field = node.get("field");
			JsonNode title = node.get("title");
			if (field != null && field.isTextual() && title != null && title.isTextual()) {
				titles.putIfAbsent(field.asText(), title.asText());
			}
			JsonNode children = node.get("children");
			if (children != null && children.isArray()) {
				collectTitles(children, titles);
			}
		}
	}

	/**
	 * Unlike checkNodes, a node with both a field and children has its field copied and validated
	 * before its children are visited. A field repeated in several nodes is validated once per
	 * node, so its errors can repeat.
	 */
	private static void walk(JsonNode nodes, Map<String, Object> data, Map<String, Object> filtered,
			List<String> errors) {
		for (JsonNode node : nodes) {
			if (node == null || !node.isObject()) {
				continue;
			}
			JsonNode fieldNode = node.get("field");
			if (fieldNode != null && fieldNode.isTextual() && !fieldNode.asText().isEmpty()) {
				String field = fieldNode.asText();
				// containsKey keeps explicit null values in the result, while keys absent from
				// data stay absent.
				if (data.containsKey(field)) {
					filtered.put(field, data.get(field));
				}
				validateField(node, field, data.get(field), errors);
			}
			JsonNode children = node.get("children");
			if (children != null && children.isArray()) {
				walk(children, data, filtered, errors);
			}
		}
	}

	/**
	 * Each validate entry is applied on its own. The type check runs only on non-empty values, so
	 * an empty optional field never gets a type error.
	 */
	private static void validateField(JsonNode ruleNode, String field, Object value, List<String> errors) {
		JsonNode validateArray = ruleNode.get("validate");
		if (validateArray == null || !validateArray.isArray()) {
			return;
		}
		String title = resolveTitle(ruleNode, field);
		for (JsonNode validate : validateArray) {
			if (validate.path("required").asBoolean(false) && isEmpty(value)) {
				errors.add(requiredMessage(validate, title));
			}
			if (!isEmpty(value)) {
				String type = validate.path("type").asText("");
				if (!checkType(type, value)) {
					errors.add("「" + title + "」数据类型非法");
				}
			}
		}
	}

	private static String resolveTitle(JsonNode ruleNode, String field) {
		JsonNode title = ruleNode.get("title");
		return title != null && title.isTextual() && !title.asText().isEmpty() ? title.asText() : field;
	}

	private static String requiredMessage(JsonNode validate, String title) {
		JsonNode message = validate.get("message");
		return message != null && message.isTextual() && !message.asText().isEmpty() ? message.asText()
				: "「" + title + "」不能为空";
	}

	/**
	 * Null, whitespace-only strings and empty collections count as empty; maps and all other
	 * objects never do.
	 */
	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String str) {
			return str.trim().isEmpty();
		}
		return value instanceof Collection<?> collection && collection.isEmpty();
	}

	/**
	 * A missing type (read as "") or an unknown type always passes.
	 */
	private static boolean checkType(String type, Object value) {
		return switch (type) {
		case "number", "integer", "float" -> isNumeric(value, "integer".equals(type));
		case "array" -> value instanceof Collection<?>;
		default -> true;
		};
	}

	/**
	 * Only numbers and strings can pass; they are parsed from trimmed text as BigDecimal. The
	 * integer check strips trailing zeros first: "3.00" becomes 3 with scale 0 and passes, "3.5"
	 * has scale 1 and fails, and "1E+3" has scale -3 and passes.
	 */
	private static boolean isNumeric(Object value, boolean integer) {
		if (!(value instanceof Number) && !(value instanceof String)) {
			return false;
		}
		try {
			BigDecimal number = new BigDecimal(value.toString().trim());
			return !integer || number.stripTrailingZeros().scale() <= 0;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}
}
