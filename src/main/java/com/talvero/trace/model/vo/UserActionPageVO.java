/*
 * Page row for the user action log, flattening one recorded request. Module, action type, title
 * and content say what was done. Operator, URL, method, IP, place and client fields say who acted
 * and from where. Status, error message and execution time give the outcome.
 */
package com.talvero.trace.model.vo;

import com.talvero.common.enums.ActionTypeEnum;
import com.talvero.common.enums.LogModuleEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "用户行为分页对象")
public class UserActionPageVO {

    @Schema(description = "主键ID")
    private String id;

    /**
     * Typed as enums, so these two fields serialize however LogModuleEnum and ActionTypeEnum do.
     */
    @Schema(description = "模块")
    private LogModuleEnum module;

    @Schema(description = "操作类型")
    private ActionTypeEnum actionType;

    @Schema(description = "标题")
    private String title;

    @Schema(description = "日志内容")
    private String content;

    @Schema(description = "操作人名称")
    private String operatorName;

    @Schema(description = "请求路径")
    private String requestUrl;

    @Schema(description = "请求方法")
    private String requestMethod;

    @Schema(description = "IP 地址")
    private String ipAddress;

    @Schema(description = "省份")
    private String province;

    @Schema(description = "城市")
    private String city;

    @Schema(description = "设备")
    private String device;

    @Schema(description = "操作系统")
    private String os;

    @Schema(description = "浏览器")
    private String browser;

    @Schema(description = "状态")
    private Integer status;

    @Schema(description = "错误信息")
    private String errorMsg;

    @Schema(description = "执行时间（毫秒）")
    private Integer executionTime;

    /**
     * Named like the audit column createAt, yet shown as the operation time.
     */
    @Schema(description = "操作时间")
    private LocalDateTime createAt;
}
