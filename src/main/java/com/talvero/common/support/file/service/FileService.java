/*
 * Storage contract implemented by the local and Aliyun OSS backends: build a file's URL, upload
 * it, and open or delete it by that URL.
 */
package com.talvero.common.support.file.service;

import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;

import java.io.IOException;
import java.io.InputStream;

public interface FileService {

	String getUrl(FileUpload file);

	InputStream openFile(String filePath) throws IOException;

	FileInfo uploadFile(FileUpload file);

	boolean deleteFile(String filePath);

}
