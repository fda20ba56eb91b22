/*
 * Maintains per-user notice delivery rows: bulk insertion of recipients, marking a user's notices
 * read, a user's paged inbox and cursor scans of user IDs. Cursor scans compare IDs as strings and
 * resume after the last ID returned, so callers pass each page's last ID back in. addRecipients
 * chains findUsersAfter and insertRecipients to fan a notice out batch by batch.
 */
package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.common.util.Uuid7;
import com.talvero.frame.model.entity.UserNotice;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.UserNoticePageVO;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 用户通知关联表数据库访问层
 */
@Mapper
public interface UserNoticeMapper extends BaseMapper<UserNotice> {

	/**
	 * 批量插入收件人记录
	 */
	int insertRecipients(@Param("rows") List<UserNotice> rows);

	/**
	 * 将用户的通知标记为已读
	 */
	int markAllRead(@Param("userId") String userId, @Param("readTime") LocalDateTime readTime);

	/**
	 * 分页获取用户通知列表
	 */
	IPage<UserNoticePageVO> getMyNoticePage(Page<UserNoticePageVO> page, @Param("queryParams") NoticeQuery query);

	/**
	 * 游标分页查询指定通知的收件人用户ID
	 */
	@Select("SELECT DISTINCT user_id FROM frame_user_notice WHERE notice_id = #{noticeId}  AND user_id > #{afterUserId} ORDER BY user_id LIMIT #{limit}")
	@Options(timeout = 5)
	List<String> findRecipientsAfter(@Param("noticeId") String noticeId, @Param("afterUserId") String afterUserId, @Param("limit") int limit);

	/**
	 * 游标分页查询用户ID，after 为空串时从第一页开始
	 */
	List<String> findUsersAfter(@Param("userIds") List<String> userIds, @Param("after") String after);

	/**
	 * 批量插入收件人：循环游标分页，分批插入，一页不足 500 条时结束。
	 */
	default int addRecipients(String noticeId, List<String> userIds) {
		// Sum of the counts insertRecipients reports for each batch.
		int total = 0;
		// Cursor starts empty and afterwards holds the previous page's last user ID.
		String after = "";
		int pageSize = 500;
		while (true) {
			List<String> page = findUsersAfter(userIds, after);
			if (page.isEmpty()) break;
			List<UserNotice> rows = page.stream().map(uid -> {
				UserNotice row = new UserNotice();
				// Each row gets its own new ID; isRead and readTime stay unset.
				row.setId(Uuid7.next());
				row.setNoticeId(noticeId);
				row.setUserId(uid);
				return row;
			}).toList();
			total += insertRecipients(rows);
			// Advancing past the last ID keeps the next page from repeating this one.
			after = page.get(page.size() - 1);
			// Only a page of exactly 500 IDs continues: e.g. pages of 500 then 120 IDs give two
			// inserts and stop.
			if (page.size() != pageSize) break;
		}
		return total;
	}

}
