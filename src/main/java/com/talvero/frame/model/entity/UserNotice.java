/*
 * Records one notice's delivery to one user, with that user's read state and read time, in
 * frame_user_notice. Its foreign keys tie each row to a notice and to a user account.
 */
package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.BaseEntity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 用户通知关联表实体类
 */
@TableIndexes({
	// NoticeId then userId matches scans that filter by notice and walk user IDs in order, as
	// findRecipientsAfter does. The second index, userId then isRead, fits per-user read-state
	// lookups.
	@TableIndex(name = "idx_notice_user", type = IndexTypeEnum.NORMAL, fields = {"noticeId", "userId"}),
	@TableIndex(name = "idx_user_notice_read", type = IndexTypeEnum.NORMAL, fields = {"userId", "isRead"})
})
@TableName("frame_user_notice")
@TableConstraints({
	"CONSTRAINT `fk_user_notice_notice` FOREIGN KEY (`notice_id`) REFERENCES `frame_notice` (`id`)",
	"CONSTRAINT `fk_user_notice_user` FOREIGN KEY (`user_id`) REFERENCES `account_user` (`id`)"
})
@Data
@EqualsAndHashCode(callSuper = true)
public class UserNotice extends BaseEntity {

	/**
	 * 通知ID
	 */
	@AutoColumn(type = "varchar", length = 36, notNull = false, comment = "通知ID")
	private String noticeId;

	/**
	 * 用户ID
	 */
	@AutoColumn(type = "varchar", length = 36, notNull = false, comment = "用户ID")
	private String userId;

	/**
	 * 阅读状态（0-未读 1-已读）
	 */
	@AutoColumn(type = "tinyint", notNull = false, defaultValue = "0", comment = "阅读状态（0-未读 1-已读）")
	private Integer isRead;

	/**
	 * 阅读时间
	 */
	@AutoColumn(type = "datetime", notNull = false, comment = "阅读时间")
	private LocalDateTime readTime;

}
