package com.talvero.frame.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.EditEntity;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 系统配置实体类
 */
@Schema(description = "系统配置")
@TableConstraints({
	"CONSTRAINT `uq_config_key` UNIQUE (`key`)"
})
@TableName("frame_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class Config extends EditEntity {

	/** 配置名称 */
	@AutoColumn(type = "varchar", length = 50, notNull = true, comment = "配置名称")
	@TableField("name")
	private String configName;

	/** 配置键 */
	@AutoColumn(type = "varchar", length = 50, notNull = true, comment = "配置键")
	@TableField("`key`")
	private String configKey;

	/** 配置值 */
	@AutoColumn(type = "varchar", length = 100, notNull = true, comment = "配置值")
	@TableField("value")
	private String configValue;

}
