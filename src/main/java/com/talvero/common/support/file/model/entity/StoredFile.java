/*
 * Declares the file registry table and its ownership table for MyBatis-Plus, with AutoTable
 * annotations setting column types, lengths, defaults and indexes. A file row holds its address, a
 * uniquely indexed digest of that address, the storage backend and object key, size, content type,
 * a public-read flag and a lifecycle state. Reference rows link an owner, named by type and id, to
 * a file row through a foreign key.
 */
package com.talvero.common.support.file.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.talvero.common.annotation.TableConstraints;
import com.talvero.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.dromara.autotable.annotation.AutoColumn;
import org.dromara.autotable.annotation.TableIndex;
import org.dromara.autotable.annotation.TableIndexes;
import org.dromara.autotable.annotation.enums.IndexTypeEnum;

/**
 * 文件登记；urlHash 供唯一索引防重，state 为上传生命周期状态
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@TableName("frame_file")
@TableIndexes({
        // Uniqueness is checked on the short digest rather than on the url of up to 1024
        // characters, so a second row with the same digest is rejected by the database; the state
        // index leads with state and then updateAt.
        @TableIndex(name = "uk_file_url", type = IndexTypeEnum.UNIQUE, fields = "urlHash"),
        @TableIndex(name = "ix_file_state", type = IndexTypeEnum.NORMAL, fields = {"state", "updateAt", "id"})
})
public class StoredFile extends BaseEntity {

    /**
     * 展示用文件名
     */
    @AutoColumn(type = "varchar", length = 255, notNull = true)
    private String name;

    /**
     * 文件访问地址
     */
    @AutoColumn(type = "varchar", length = 1024, notNull = true)
    private String url;

    /**
     * url 的摘要，用于唯一索引
     */
    @AutoColumn(type = "varchar", length = 64, notNull = true)
    private String urlHash;

    // At most 16 characters for the backend identifier.
    @AutoColumn(type = "varchar", length = 16, notNull = true)
    private String storageType;

    /**
     * 所属存储后端的对象键
     */
    @AutoColumn(type = "varchar", length = 64, notNull = true)
    private String objectKey;

    // Stored as tinyint(1); the default of 1 makes rows inserted without this value publicly
    // readable.
    @AutoColumn(type = "tinyint", length = 1, notNull = true, defaultValue = "1")
    private Boolean publicRead;

    @AutoColumn(type = "bigint", notNull = true)
    private Long size;

    @AutoColumn(type = "varchar", length = 128, notNull = true)
    private String contentType;

    /**
     * 上传生命周期状态文本，默认 Pending
     */
    @AutoColumn(type = "varchar", length = 16, notNull = true, defaultValue = "'Pending'")
    private String state;

    /**
     * 文件归属登记，外键关联文件表
     */
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @TableName("frame_file_ref")
    @TableIndexes({
            // The unique index allows one reference per owner and file, so the same owner cannot
            // register the same file twice; the fileId index serves lookups of every owner of one
            // file.
            @TableIndex(name = "uk_file_ref_owner", type = IndexTypeEnum.UNIQUE, fields = {"ownerType", "ownerId", "fileId"}),
            @TableIndex(name = "ix_file_ref_file", type = IndexTypeEnum.NORMAL, fields = "fileId")
    })
    @TableConstraints("CONSTRAINT `fk_file_ref_file` FOREIGN KEY (`file_id`) REFERENCES `frame_file` (`id`)")
    @Data
    public static class Reference extends BaseEntity {

        @AutoColumn(type = "varchar", length = 64, notNull = true)
        private String ownerType;

        // ownerId and fileId are capped at 36 characters.
        @AutoColumn(type = "varchar", length = 36, notNull = true)
        private String ownerId;

        @AutoColumn(type = "varchar", length = 36, notNull = true)
        private String fileId;
    }
}
