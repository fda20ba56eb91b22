/*
 * Wraps model XML for the editor; the only constructor takes the XML, so revision stays null until
 * a setter fills it.
 */
package com.talvero.workflow.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "流程模型XML对象")
public class ModelXmlVO {

    @Schema(description = "BPMN 2.0 XML（bpmn-js 导入渲染；新模型为空串）")
    private String xml;

    @Schema(description = "模型编辑版本，流程定义 XML 不适用")
    private Long revision;

    public ModelXmlVO(String xml) {
        this.xml = xml;
    }

}
