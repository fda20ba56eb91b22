/*
 * Holds one notice row for paged listings, with title, state, type, level, publisher name, read
 * flag, target and the publish, creation and revoke times; it is Serializable with a fixed version
 * ID.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "通知公告视图对象")
@Getter
@Setter
public class NoticePageVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "通知ID")
    private String id;

    @Schema(description = "通知标题")
    private String title;

    @Schema(description = "通知状态")
    private String state;

    @Schema(description = "通知类型")
    private String type;

    @Schema(description = "发布人姓名")
    private String publisherName;

    @Schema(description = "通知等级")
    private String level;

    @Schema(description = "发布时间")
    private LocalDateTime publishTime;

    /**
     * The read flag is an Integer rather than a Boolean, so it can also be null.
     */
    @Schema(description = "是否已读")
    private Integer isRead;

    @Schema(description = "目标类型")
    private String target;

    @Schema(description = "创建时间")
    private LocalDateTime createAt;

    @Schema(description = "撤回时间")
    private LocalDateTime revokeTime;
}
