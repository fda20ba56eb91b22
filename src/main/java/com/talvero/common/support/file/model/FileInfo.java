/*
 * File id, name and URL.
 */
package com.talvero.common.support.file.model;

import lombok.Data;

/**
 * 文件信息
 */
@Data
public class FileInfo {

    private String id;

    private String name;

    private String url;
}
