/*
 * One row of a user's notice list, with title, classification, publisher, publish time and a 0/1
 * read flag. It has no content field, so showing the body takes the detail view.
 */
package com.talvero.frame.model.vo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "我的通知分页对象")
@Getter
@Setter
public class UserNoticePageVO {

    @Schema(description = "通知ID")
    private String id;

    @Schema(description = "通知标题")
    private String title;

    @Schema(description = "通知类型")
    private String type;

    @Schema(description = "通知等级")
    private String level;

    @Schema(description = "发布人姓名")
    private String publisherName;

    @Schema(description = "发布时间")
    private LocalDateTime publishTime;

    @Schema(description = "是否已读（0-未读 1-已读）")
    private Integer isRead;
}
