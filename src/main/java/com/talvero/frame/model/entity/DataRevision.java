/*
 * Records which module data upgrades have finished, one row per module and release batch, with
 * completion time.
 */
package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * The key is supplied by the caller rather than generated, and no base-entity columns are
 * inherited.
 */
@TableName("frame_data_revision")
@Data
public class DataRevision {

	/** 模块与不可变发布批次 */
	@TableId(type = IdType.INPUT)
	@AutoColumn(type = "varchar", length = 80, notNull = true, comment = "模块与不可变发布批次")
	private String id;

	/** 数据升级完成时间 */
	@AutoColumn(type = "datetime", notNull = true, comment = "数据升级完成时间")
	private LocalDateTime appliedAt;

}
