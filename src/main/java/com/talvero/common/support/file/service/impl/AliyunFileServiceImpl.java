/*
 * Stores uploads in Aliyun OSS and is active only when storage.type is aliyun, with credentials
 * and bucket names bound from storage.aliyun. Public uploads go to bucket and private ones to a
 * separate privateBucket. getUrl builds the bucket-specific host URL, and bucketFor maps such a
 * URL back to its bucket while checking the key's shape. Before the first private upload or read,
 * ensurePrivateBucket checks the bucket's ACL and policy once and caches the result. The client is
 * built in init and shut down in close.
 */
package com.talvero.common.support.file.service.impl;

import cn.hutool.core.util.StrUtil;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.InputStream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(value = "storage.type", havingValue = "aliyun")
@ConfigurationProperties(prefix = "storage.aliyun")
public class AliyunFileServiceImpl implements FileService {

	@Setter
	private String endpoint;

	@Setter
	private String accessKeyId;

	@Setter
	private String accessKeySecret;

	@Setter
	private String bucket;

	@Setter
	private String privateBucket;

	/**
	 * Set only after ensurePrivateBucket passes; it is volatile so the cached result is visible
	 * across threads.
	 */
	private volatile boolean privateReady;

	private OSS aliyunOssClient;

	@PostConstruct
	public void init() {
		this.aliyunOssClient = new OSSClientBuilder()
				.build(endpointWithProtocol(), this.accessKeyId, this.accessKeySecret);
	}

	@PreDestroy
	public void close() {
		if (this.aliyunOssClient != null) {
			this.aliyunOssClient.shutdown();
		}
	}

	@Override
	public String getUrl(FileUpload file) {
		return getFileHost(selectedBucket(file.publicRead())) + "/" + file.key();
	}

	@Override
	public FileInfo uploadFile(FileUpload file) {
		String selected = selectedBucket(file.publicRead());
		// The bucket is chosen first, so a missing private bucket fails before the ACL check.
		if (!file.publicRead()) ensurePrivateBucket();
		try (InputStream inputStream = file.content().getInputStream()) {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType(file.contentType());
			metadata.setContentLength(file.size());

			PutObjectRequest putObjectRequest = new PutObjectRequest(selected, file.key(), inputStream, metadata);
			this.aliyunOssClient.putObject(putObjectRequest);
		} catch (Exception e) {
			log.error("文件上传失败", e);
			throw new BusinessException("文件上传失败", e);
		}

		FileInfo fileInfo = new FileInfo();
		fileInfo.setName(file.name());
		fileInfo.setUrl(getUrl(file));
		return fileInfo;
	}

	@Override
	public boolean deleteFile(String filePath) {
		// bucketFor rejects foreign or malformed URLs, so the substring below is the stored key.
		String selected = bucketFor(filePath);
		String prefix = getFileHost(selected) + "/";
		try {
			this.aliyunOssClient.deleteObject(selected, filePath.substring(prefix.length()));
			return true;
		} catch (Exception e) {
			log.error("删除文件失败", e);
			throw new BusinessException("文件删除失败", e);
		}
	}

	@Override
	public InputStream openFile(String url) {
		String selected = bucketFor(url);
		// Reads from the private bucket run the one-time bucket check first.
		if (selected.equals(privateBucket)) ensurePrivateBucket();
		return this.aliyunOssClient.getObject(selected, url.substring((getFileHost(selected) + "/").length())).getObjectContent();
	}

	private String selectedBucket(boolean publicRead) {
		if (publicRead) return bucket;
		// A blank private bucket, or one equal to the public bucket, is refused, so private
		// uploads cannot go to the public bucket.
		if (privateBucket != null && !privateBucket.isBlank() && !privateBucket.equals(bucket)) {
			return privateBucket;
		}
		throw new BusinessException("请配置独立的 storage.aliyun.private-bucket 私有桶");
	}

	private String bucketFor(String url) {
		// The private host wins only on a prefix match; every other URL is checked against the
		// public bucket.
		String selected = privateBucket != null && !privateBucket.isBlank()
				&& url != null && url.startsWith(getFileHost(privateBucket) + "/")
				? privateBucket : bucket;
		String prefix = getFileHost(selected) + "/";
		if (url == null || !url.startsWith(prefix)
				|| !url.substring(prefix.length()).matches("[0-9]{8}/[a-f0-9]{32}(?:\\.[a-z0-9]{1,16})?")) {
			throw new BusinessException("文件路径不属于当前存储");
		}
		return selected;
	}

	private synchronized void ensurePrivateBucket() {
		if (privateReady) return;
		String selected = selectedBucket(false);
		if (aliyunOssClient.getBucketAcl(selected).getCannedACL() != CannedAccessControlList.Private) {
			throw new BusinessException("私有桶不能允许公开访问");
		}
		try {
			if (aliyunOssClient.getBucketPolicyStatus(selected).isPublic()) {
				throw new BusinessException("私有桶策略不能允许公开访问");
			}
		} catch (OSSException error) {
			// A bucket with no policy at all counts as not public; other OSS errors propagate and
			// leave privateReady false.
			if (!"NoSuchBucketPolicy".equals(error.getErrorCode())) throw error;
		}
		privateReady = true;
	}

	private String endpointWithProtocol() {
		String value = StrUtil.trim(endpoint);
		if (!StrUtil.startWithIgnoreCase(value, "http://")
				&& !StrUtil.startWithIgnoreCase(value, "https://")) {
			value = "https://" + value;
		}
		return StrUtil.removeSuffix(value, "/");
	}

	private String getFileHost(String selected) {
		String endpointWithProtocol = endpointWithProtocol();
		int schemeEnd = endpointWithProtocol.indexOf("://");
		String protocol = endpointWithProtocol.substring(0, schemeEnd);
		String host = endpointWithProtocol.substring(schemeEnd + "://".length());
		return protocol + "://" + selected + "." + host;
	}

}
