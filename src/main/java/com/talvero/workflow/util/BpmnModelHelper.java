/*
 * Checks uploaded BPMN XML and reads start-event, user-task and form-key data from process models.
 * checkXml streams the XML with DTDs and external resources off and enforces size, depth, element
 * and attribute limits. It also rejects executable node and attribute names and allows only a
 * small token set inside ${...} and #{...}. parseProcess runs checkXml before Flowable's converter
 * sees the bytes and returns the main process. Instance methods that take a definition ID look it
 * up through getMainProcess, which throws for an unknown ID; the methods that take a parsed
 * Process work on any model, such as parseProcess output.
 */
package com.talvero.workflow.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.util.InputLimits;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.RequiredArgsConstructor;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.exceptions.XMLException;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** BPMN 结构化校验、XML 解析与流程定义读取工具。 */
@ConditionalOnProperty(prefix = "features", name = "workflow", havingValue = "true")
@Component
@RequiredArgsConstructor
public class BpmnModelHelper {

    /**
     * Captures the body of a ${...} or #{...} expression up to the first closing brace, so "${a >
     * 1}" yields "a > 1".
     */
    private static final Pattern EXPRESSION = Pattern.compile("[#$]\\{([^}]*)}");
    /**
     * A single- or double-quoted literal of at most 128 characters with no backslash; such
     * literals become "0" before the token check.
     */
    private static final Pattern QUOTED = Pattern.compile("'[^'\\\\]{0,128}'|\"[^\"\\\\]{0,128}\"");
    /**
     * Matches the whole expression when any identifier is followed by optional whitespace and an
     * opening parenthesis, which catches method calls like "x.call (1)".
     */
    private static final Pattern CALL = Pattern.compile("(?s).*[A-Za-z_][A-Za-z_0-9]*\\s*\\(.*");
    /**
     * The only tokens allowed in an expression: identifiers, integers or decimals, comparison and
     * boolean operators, arithmetic signs, parentheses and whitespace.
     */
    private static final Pattern TOKENS = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*|[0-9]+(?:\\.[0-9]+)?|==|!=|>=|<=|&&|\\|\\||[<>!()+\\-*/%\\s]");
    /**
     * Compared with the local name of each start element, so a namespace prefix does not avoid the
     * match.
     */
    private static final Set<String> BLOCKED_NODES = Set.of("scriptTask", "serviceTask", "sendTask", "businessRuleTask",
            "callActivity", "executionListener", "taskListener", "script", "eventListener");
    /**
     * Compared with each attribute's local name, so a prefixed "flowable:class" counts as "class".
     */
    private static final Set<String> BLOCKED_ATTRIBUTES = Set.of("class", "delegateExpression", "expression");

    /** 流程引擎定义读取服务，用户任务解析基于持久化 BPMN 模型。 */
    private final RepositoryService repositoryService;

    /** 校验流程变量的输入边界，并拒绝系统保留字段。 */
    public static void checkVariables(Map<String, Object> variables) {
        // Runs the shared input limits before the key check; a null map passes the key check.
        InputLimits.structure(variables);
        // A key is rejected if it is null, equals "initiator" or starts with an underscore, as in
        // "_status".
        if (variables != null && variables.keySet().stream().anyMatch(k -> k == null || k.equals("initiator") || k.startsWith("_"))) {
            throw new BusinessException("流程变量包含系统保留字段");
        }
    }

    /** 读取主流程中所有用户任务节点的基本信息。 */
    public List<UserTaskInfo> getUserTasks(String processDefinitionId) {
        // Throws when the definition ID is unknown; null here only means the model has no main
        // process.
        org.flowable.bpmn.model.Process process = getMainProcess(processDefinitionId);
        if (process == null) {
            return List.of();
        }

        return process.findFlowElementsOfType(UserTask.class).stream()
                .map(task -> new UserTaskInfo(task.getId(), task.getName(), task.getCandidateGroups(), task.getAssignee()))
                .toList();
    }
    /** 获取流程启动节点的表单标识。 */
    public String getStartFormKey(String processDefinitionId) {
        org.flowable.bpmn.model.Process process = getMainProcess(processDefinitionId);
        if (process == null) {
            return null;
        }

        // The first start event's non-blank form key wins; failing that, the first user task with
        // a non-blank form key is used, in the order findFlowElementsOfType returns them.
        String startFormKey = process.findFlowElementsOfType(StartEvent.class).stream()
                .findFirst()
                .map(StartEvent::getFormKey)
                .filter(CharSequenceUtil::isNotBlank)
                .orElse(null);
        if (startFormKey != null) {
            return startFormKey;
        }

        return process.findFlowElementsOfType(UserTask.class).stream()
                .map(UserTask::getFormKey)
                .filter(CharSequenceUtil::isNotBlank)
                .findFirst()
                .orElse(null);
    }
    /** 获取指定用户任务节点配置的表单标识。 */
    public String getUserTaskFormKey(String processDefinitionId, String taskDefinitionKey) {
        org.flowable.bpmn.model.Process process = getMainProcess(processDefinitionId);
        if (process == null) {
            return null;
        }

        // Matching is by element ID; a null key matches nothing and gives null. Unlike the other
        // lookups, a blank form key is returned as it is.
        return process.findFlowElementsOfType(UserTask.class).stream()
                .filter(task -> task.getId().equals(taskDefinitionKey))
                .findFirst()
                .map(UserTask::getFormKey)
                .orElse(null);
    }
    /** 从已解析的流程模型中收集开始节点与用户任务节点的表单标识集合。 */
    public Set<String> getFormKeys(org.flowable.bpmn.model.Process process) {
        // A set, so a key shared by the start event and several tasks appears once; blank keys are
        // skipped.
        Set<String> formKeys = new HashSet<>();
        process.findFlowElementsOfType(StartEvent.class).stream()
                .map(StartEvent::getFormKey)
                .filter(CharSequenceUtil::isNotBlank)
                .forEach(formKeys::add);
        process.findFlowElementsOfType(UserTask.class).stream()
                .map(UserTask::getFormKey)
                .filter(CharSequenceUtil::isNotBlank)
                .forEach(formKeys::add);
        return formKeys;
    }
    /** 读取流程定义的 BPMN XML 内容。 */
    public String getBpmnXml(String processDefinitionId) {
        // try-with-resources closes the model stream; a null stream is allowed there and reaches
        // the explicit check below.
        try (InputStream in = repositoryService.getProcessModel(processDefinitionId)) {
            if (in == null) {
                throw new BusinessException("流程图不存在");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (BusinessException e) {
            // Rethrown unchanged so a missing diagram keeps its own message instead of the generic
            // read failure.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an IOException from readAllBytes, becomes one generic
            // message, and the cause is not attached.
            throw new BusinessException("流程图读取失败");
        }
    }
    /** 返回既没有处理人也没有候选人与候选组的用户任务名称。 */
    public List<String> getUnassignedTaskNames(org.flowable.bpmn.model.Process process) {
        List<String> unassigned = new ArrayList<>();
        for (UserTask task : process.findFlowElementsOfType(UserTask.class)) {
            boolean noAssignee = StrUtil.isBlank(task.getAssignee());
            boolean noGroups = CollUtil.isEmpty(task.getCandidateGroups());
            boolean noUsers = CollUtil.isEmpty(task.getCandidateUsers());
            // A task counts as unassigned only when all three are empty; one candidate user alone
            // is enough to exclude it. The task name is added even when it is null.
            if (noAssignee && noGroups && noUsers) {
                unassigned.add(task.getName());
            }
        }
        return unassigned;
    }
    /** 收集用户任务节点上出现的全部候选组名称。 */
    public Set<String> getCandidateGroups(org.flowable.bpmn.model.Process process) {
        // Collecting to a set removes group names repeated across tasks.
        return process.findFlowElementsOfType(UserTask.class).stream()
                .flatMap(task -> task.getCandidateGroups().stream())
                .collect(Collectors.toSet());
    }

    /** 解析 BPMN XML，并提取主流程模型。 */
    public static org.flowable.bpmn.model.Process parseProcess(String xml) {
        // Validation runs first, so the converter only sees XML that passed every checkXml limit.
        checkXml(xml);
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try {
            // convertToBpmnModel is called with schema validation off and safe BPMN XML parsing
            // on; each call of the stream provider gets a fresh stream over the same bytes.
            org.flowable.bpmn.model.Process process = new BpmnXMLConverter()
                    .convertToBpmnModel(() -> new ByteArrayInputStream(bytes), false, true)
                    .getMainProcess();
            if (process == null) {
                throw new BusinessException("流程文件校验失败，未找到主流程");
            }
            return process;
        } catch (XMLException e) {
            throw new BusinessException("流程文件解析失败，请检查 BPMN 节点与属性", e);
        }
    }

    /** 在 BPMN 转换前拒绝 XXE、恶意节点和复杂脚本表达式。 */
    public static void checkXml(String xml) {
        InputLimits.text(xml, 1_048_576);
        // Null or whitespace-only XML is rejected after the length-limit call.
        if (xml == null || xml.isBlank()) {
            throw new BusinessException("流程 XML 不能为空");
        }
        // DTD support and external entities are switched off, and the resolver throws, so any
        // external resource lookup ends as the XMLStreamException handled at the bottom.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setXMLResolver((publicID, systemID, base, namespace) -> {throw new XMLStreamException("External XML resource forbidden");});
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
            try {
                // depth counts currently open elements and nodes counts all start elements seen so
                // far.
                int depth = 0;
                int nodes = 0;
                StringBuilder text = new StringBuilder();
                while (reader.hasNext()) {
                    int event = reader.next();
                    // A second guard in case the factory still reports a DTD or entity reference
                    // event.
                    if (event == XMLStreamConstants.DTD || event == XMLStreamConstants.ENTITY_REFERENCE) {
                        throw new BusinessException("流程 XML 不允许 DTD 或实体");
                    }
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        // Rejects, for example, the 33rd nested level, the 5001st element overall,
                        // or an element with 65 attributes.
                        if (++depth > 32 || ++nodes > 5000 || reader.getAttributeCount() > 64) {
                            throw new BusinessException("流程 XML 深度、节点或属性数量超过限制");
                        }
                        if (BLOCKED_NODES.contains(reader.getLocalName())) {
                            throw new BusinessException("流程不允许节点：" + reader.getLocalName());
                        }
                        // Clears collected text so each element's text is gathered from its own
                        // start tag.
                        text.setLength(0);
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            String name = reader.getAttributeLocalName(i);
                            if (BLOCKED_ATTRIBUTES.contains(name)) {
                                throw new BusinessException("流程不允许执行类或服务表达式");
                            }
                            // Every attribute value is scanned for expressions, so "${x.y}" in an
                            // attribute fails just like in element text.
                            checkExpression(reader.getAttributeValue(i));
                        }
                    } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                        // The parser may split text into several CHARACTERS or CDATA events, so
                        // chunks are joined, with a cap of 262,144 characters.
                        text.append(reader.getText());
                        if (text.length() > 262_144) {
                            throw new BusinessException("流程文本超过限制");
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        // The joined text is checked at the end tag, so an expression split across
                        // events is checked whole; depth then drops to match the start tag.
                        checkExpression(text.toString());
                        text.setLength(0);
                        depth--;
                    }
                }
            } finally {
                // Runs in finally so the reader is closed even when a BusinessException leaves the
                // loop.
                reader.close();
            }
        } catch (XMLStreamException e) {
            // Only XMLStreamException is caught, so BusinessExceptions thrown inside the loop keep
            // their own messages.
            throw new BusinessException("流程 XML 格式错误或包含禁止的外部资源");
        }
    }

    /** 只允许变量比较、算术与布尔组合形式的 ${...}/#{...} 表达式。 */
    private static void checkExpression(String value) {
        Matcher expressions = EXPRESSION.matcher(value);
        while (expressions.find()) {
            String expression = expressions.group(1);
            // Expressions longer than 2048 characters or with more than 16 opening parentheses are
            // rejected before the token scan.
            if (expression.length() > 2048 || expression.chars().filter(character -> character == '(').count() > 16) {
                throw new BusinessException("流程条件表达式过长或嵌套过多");
            }
            // Quoted literals are replaced first so their contents are not tokenized: "status ==
            // 'ok'" becomes "status == 0".
            String tokens = QUOTED.matcher(expression).replaceAll("0");
            // After all allowed tokens are removed, nothing may remain: "a.b" leaves "." and
            // fails, and "a > 1 && b" leaves nothing and passes.
            if (CALL.matcher(tokens).matches() || !TOKENS.matcher(tokens).replaceAll("").isEmpty()) {
                throw new BusinessException("流程条件仅允许变量比较、算术与布尔组合");
            }
        }
    }

    /**
     * Throws BusinessException when no definition has this ID, and otherwise returns the main
     * process of its BPMN model, which callers treat as possibly null.
     */
    private org.flowable.bpmn.model.Process getMainProcess(String processDefinitionId) {
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(processDefinitionId)
                .singleResult();
        if (definition == null) {
            throw new BusinessException("流程定义不存在");
        }
        return repositoryService.getBpmnModel(processDefinitionId).getMainProcess();
    }

    /** 用户任务节点解析结果，包含节点标识、名称及候选组/执行人信息。 */
    public record UserTaskInfo(String nodeId, String nodeName,
                               List<String> candidateGroups, String assignee) {
    }
}
