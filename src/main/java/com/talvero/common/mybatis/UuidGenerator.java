package com.talvero.common.mybatis;

import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.talvero.common.util.Uuid7;

import org.springframework.stereotype.Component;

/**
 * 强制 MyBatis-Plus 使用 UUIDv7；整数元数据不得参与主键。
 */
@Component
public class UuidGenerator implements IdentifierGenerator {

    /** Disables integer identifiers in favour of UUIDv7 text keys. */
    @Override
    public Number nextId(Object entity) {
        // Fails any entity set to a numeric ID type at insert instead of issuing an integer key.
        throw new UnsupportedOperationException("FASS 主键必须为 UUIDv7 字符串");
    }

    /** Generates a new UUIDv7 primary key value. */
    @Override
    public String nextUUID(Object entity) {
        return Uuid7.next();
    }
}
