package com.talvero.frame.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.talvero.frame.model.entity.Notice;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.NoticeDetailVO;
import com.talvero.frame.model.vo.NoticePageVO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 通知表数据库访问层
 */
@Mapper
public interface NoticeMapper extends BaseMapper<Notice> {

	/**
	 * 获取通知分页列表
	 */
	Page<NoticePageVO> getNoticePage(Page<NoticePageVO> page, NoticeQuery query);

	/**
	 * 获取指定用户视角下的通知详情
	 */
	NoticeDetailVO getNoticeDetail(@Param("id") String id, @Param("userId") String userId);

	/**
	 * 获取通知预览详情
	 */
	NoticeDetailVO getNoticePreview(@Param("id") String id);

}
