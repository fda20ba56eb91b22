/*
 * Persistent record of one user action: its module and action type, who did it, the request it
 * came from with derived location and client details, the outcome and duration, plus shared audit
 * columns. MyBatis-Plus maps it to trace_user_action, and the AutoTable annotations describe
 * column types, lengths, defaults and three composite indexes for schema generation. Lombok @Data
 * supplies accessors, equals, hashCode and toString.
 */
package com.talvero.trace.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.enums.ActionTypeEnum;
import com.talvero.common.enums.LogModuleEnum;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * Composite indexes match on their leading fields: filters on module alone or module plus
 * actionType can use the first, per-user history ordered by time the second, and pure time-range
 * scans the third.
 */
@TableIndexes({
        @TableIndex(name = "idx_module_action_time", type = IndexTypeEnum.NORMAL, fields = {"module", "actionType", "createAt"}),
        @TableIndex(name = "idx_user_time", type = IndexTypeEnum.NORMAL, fields = {"userId", "createAt"}),
        @TableIndex(name = "idx_time_ip", type = IndexTypeEnum.NORMAL, fields = {"createAt", "ipAddress"})
})
@Data
@TableName("trace_user_action")
public class UserAction implements Serializable {


    // When id is null on insert, MyBatis-Plus fills it with a generated UUID string, and 36
    // characters fit even the dashed form.
    @TableId(type = IdType.ASSIGN_UUID)
    @AutoColumn(type = "varchar", length = 36, notNull = true, comment = "主键ID", sort = 1)
    private String id;

    // The column is a tinyint, so whatever maps LogModuleEnum must produce a value within that
    // range.
    @AutoColumn(type = "tinyint", notNull = true, comment = "模块，参考 LogModuleEnum")
    private LogModuleEnum module;

    // The explicit column name pins the mapping to action_type.
    @TableField("action_type")
    @AutoColumn(type = "tinyint", notNull = true, comment = "操作类型，参考 ActionTypeEnum")
    private ActionTypeEnum actionType;

    // Required and capped at 100 characters, unlike content below.
    @AutoColumn(type = "varchar", length = 100, notNull = true, comment = "前端显示标题")
    private String title;

    @AutoColumn(type = "varchar", length = 500, notNull = false, comment = "自定义日志内容")
    private String content;

    // -------------------- 用户相关字段 --------------------
    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "操作人ID")
    private String userId;

    // userId and operatorName are nullable, so a row can be stored without an operator.
    @AutoColumn(type = "varchar", length = 64, notNull = false, comment = "操作人名称")
    private String operatorName;

    // -------------------- 请求相关字段 --------------------
    @AutoColumn(type = "text", notNull = false, comment = "完整请求路径，包含批量操作主键")
    private String requestUrl;

    // Ten characters cover standard HTTP method names.
    @TableField("request_method")
    @AutoColumn(type = "varchar", length = 10, notNull = false, comment = "请求方法")
    private String requestMethod;

    // Forty-five characters fit the longest textual IPv6 form, including IPv4-mapped addresses.
    @AutoColumn(type = "varchar", length = 45, notNull = false, comment = "IP 地址")
    private String ipAddress;

    // Location and client fields are optional and capped at 100 characters each.
    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "省份")
    private String province;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "城市")
    private String city;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "设备")
    private String device;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "操作系统")
    private String os;

    @AutoColumn(type = "varchar", length = 100, notNull = false, comment = "浏览器")
    private String browser;

    // -------------------- 执行结果字段 --------------------
    @TableField("is_enable")
    @AutoColumn(type = "tinyint", length = 1, notNull = true, comment = "是否启用", defaultValue = "1", sort = -8)
    private Integer status;

    // Nullable, so a row can be stored without an error message.
    @TableField("error_msg")
    @AutoColumn(type = "varchar", length = 1000, notNull = false, comment = "错误信息")
    private String errorMsg;

    // A signed int holds up to 2,147,483,647 ms, roughly 24.8 days.
    @AutoColumn(type = "int", notNull = false, comment = "执行时间（毫秒）")
    private Integer executionTime;

    // -------------------- 通用字段 --------------------
    @AutoColumn(type = "datetime", length = 3, notNull = true, comment = "创建时间", defaultValue = "CURRENT_TIMESTAMP(3)", sort = -6)
    private LocalDateTime createAt;

    // Defaults to 0 when no order is given.
    @AutoColumn(type = "double", notNull = true, comment = "显示顺序", defaultValue = "0", sort = -9)
    private Double sortNumber;


    // Stored as tinyint(1) with default 0, so rows start as not deleted.
    @AutoColumn(type = "tinyint", length = 1, notNull = true, comment = "是否删除", defaultValue = "0", sort = -7)
    private Boolean isDelete;

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "创建用户", sort = -5)
    private String createBy;

    // The default applies only at insert; nothing here advances the timestamp on later updates.
    @AutoColumn(type = "datetime", length = 3, notNull = true, comment = "更新时间", defaultValue = "CURRENT_TIMESTAMP(3)", sort = -4)
    private LocalDateTime updateAt;

    @AutoColumn(type = "varchar", length = 36, notNull = false, comment = "更新用户", sort = -3)
    private String updateBy;

    @AutoColumn(type = "varchar", length = 1000, notNull = false, comment = "备注", sort = -2)
    private String remark;

    // The backquotes send extend as a quoted identifier; the value is raw text that the json
    // column expects to be valid JSON.
    @TableField("`extend`")
    @AutoColumn(type = "json", notNull = false, comment = "扩展属性", sort = -1)
    private String extend;
}
