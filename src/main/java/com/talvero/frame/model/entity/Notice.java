/*
 * Maps the frame_notice table: title, body and classification columns, a JSON list of receiver
 * ids, and publish bookkeeping (state, publisher, publish and revoke times) on top of EditEntity's
 * columns. autoResultMap lets the Jackson type handler on targetUsers also apply when rows are
 * read back, not only when they are written.
 */
package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.Jackson3TypeHandler;
import com.talvero.common.base.EditEntity;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 通知公告实体类
 */
@TableName(value = "frame_notice", autoResultMap = true)
@Data
@EqualsAndHashCode(callSuper = true)
public class Notice extends EditEntity {

    @AutoColumn(type = "varchar", length = 50, notNull = true, comment = "通知标题")
    private String title;

    @AutoColumn(type = "mediumtext", notNull = true, comment = "通知内容")
    private String content;

    @AutoColumn(type = "varchar", length = 50, notNull = false, comment = "通知类型")
    private String type;

    @AutoColumn(type = "varchar", length = 16, notNull = false, comment = "优先级（Low/Medium/High）")
    private String level;

    @AutoColumn(type = "varchar", length = 16, notNull = false, comment = "目标范围（All-全体 Range-指定）")
    private String target;

    /**
     * Holds receiver ids as a JSON array in one nullable column; the target column's comment pairs
     * it with the Range value.
     */
    @AutoColumn(type = "json", notNull = false, comment = "接收人ID集合")
    @TableField(typeHandler = Jackson3TypeHandler.class)
    private List<String> targetUsers;

    /**
     * New rows take the column default, because saveNotice never sets the state.
     */
    @AutoColumn(type = "varchar", length = 16, notNull = true, defaultValue = "'Created'", comment = "发布状态（Created/Published/Revoked）")
    private String state;

    /**
     * Sized to 36 characters, the length of a hyphenated UUID string.
     */
    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "发布人ID")
    private String userId;

    @AutoColumn(type = "datetime", notNull = false, comment = "发布时间")
    private LocalDateTime publishTime;

    @AutoColumn(type = "datetime", notNull = false, comment = "撤回时间")
    private LocalDateTime revokeTime;

}
