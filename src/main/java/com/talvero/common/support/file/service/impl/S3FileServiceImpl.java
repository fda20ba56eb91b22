/*
 * Stores uploaded files in an S3-compatible object store when storage.type is s3, sending public
 * uploads to one bucket and private uploads to a separate one. Spring fills the storage.s3
 * settings through the setters, init then builds the one client every other method shares, and
 * close releases it on shutdown. Before the first upload, the target bucket is checked once per
 * instance, and the public bucket is created if it is missing. A file's URL is the domain or
 * endpoint, then the bucket name, then the key; delete and open validate such a URL and strip that
 * same prefix to get the key back.
 */
package com.talvero.common.support.file.service.impl;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * The bean exists only when storage.type equals s3, and its fields are bound from storage.s3.*
 * properties before init runs.
 */
@Component
@ConditionalOnProperty(value = "storage.type", havingValue = "s3")
@ConfigurationProperties(prefix = "storage.s3")
@Slf4j
public class S3FileServiceImpl implements FileService {

    @Setter
    private String endpoint;
    @Setter
    private String accessKey;
    @Setter
    private String secretKey;
    @Setter
    private String bucket;
    /**
     * Private uploads need this to be non-blank and different from bucket; otherwise
     * selectedBucket rejects them.
     */
    @Setter
    private String privateBucket;
    /**
     * When non-blank, this replaces endpoint as the host part of returned URLs, so links can point
     * somewhere other than the API endpoint.
     */
    @Setter
    private String domain;

    private S3Client s3Client;
    /**
     * Set only after a successful check and never cleared, so later uploads skip the remote calls,
     * and a bucket removed afterwards is not recreated by this instance.
     */
    private volatile boolean bucketReady;
    /**
     * Records that this instance created the public bucket, so the public-read policy is applied
     * only then; if putBucketPolicy fails, the flag stays true and the next call retries the
     * policy without another headBucket.
     */
    private boolean newBucket;
    private volatile boolean privateReady;

    @PostConstruct
    public void init() {
        // Path-style access puts the bucket in the path (endpoint/bucket/key), matching the URLs
        // filePrefix builds; the fixed region only feeds request signing, since the endpoint
        // override decides the host.
        s3Client = S3Client.builder()
                .endpointOverride(URI.create(endpoint))
                .region(Region.US_EAST_1)
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(true)
                        .chunkedEncodingEnabled(false)
                        .build())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessKey, secretKey)))
                .build();
    }

    @PreDestroy
    public void close() {
        // The client is null if init failed before assigning it.
        if (s3Client != null) {
            s3Client.close();
        }
    }


    @Override
    public String getUrl(FileUpload file) {
        // With domain "h/", bucket "pub" and key "k.png", the result is "h/pub/k.png"; a private
        // upload with no valid private bucket throws instead.
        return filePrefix(selectedBucket(file.publicRead())) + file.key();
    }

    @Override
    public FileInfo uploadFile(FileUpload file) {
        // Chosen outside the try, so a misconfigured private bucket surfaces its own message
        // rather than the generic upload error.
        String fileBucket = selectedBucket(file.publicRead());
        try {
            if (file.publicRead()) {
                ensureBucket();
            } else {
                ensurePrivateBucket();
            }

            // A supplier lets the SDK open a fresh stream each time it needs the body, for example
            // on a retry; IOException is wrapped because the supplier cannot throw checked
            // exceptions.
            var content = ContentStreamProvider.fromInputStreamSupplier(() -> {
                try {
                    return file.content().getInputStream();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The declared size gives a fixed-length body, which fits with chunked encoding being
            // turned off in init.
            s3Client.putObject(s -> s.bucket(fileBucket).key(file.key())
                            .contentType(file.contentType()),
                    RequestBody.fromContentProvider(content, file.size(),
                            "application/octet-stream"));
            var fileInfo = new FileInfo();
            fileInfo.setName(file.name());
            fileInfo.setUrl(getUrl(file));
            return fileInfo;
        } catch (Exception e) {
            log.error("上传文件失败", e);
            throw new BusinessException(ResultCode.UPLOAD_FILE_EXCEPTION);
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        // bucketFor rejects foreign paths before the try, so they keep their own message; the key
        // is what follows the prefix, e.g. "h/pub/12345678/<32 hex>.png" minus "h/pub/".
        String fileBucket = bucketFor(filePath);
        String prefix = filePrefix(fileBucket);
        try {
            s3Client.deleteObject(s -> s.bucket(fileBucket).key(filePath.substring(prefix.length())));
            // Success always returns true; failures throw rather than return false.
            return true;
        } catch (Exception e) {
            log.error("删除文件失败", e);
            throw new BusinessException(ResultCode.DELETE_FILE_EXCEPTION);
        }
    }

    @Override
    public InputStream openFile(String url) {
        String fileBucket = bucketFor(url);
        // Only the private bucket is checked before reading; public reads go straight to
        // getObject.
        if (fileBucket.equals(privateBucket)) {
            ensurePrivateBucket();
        }
        String key = url.substring(filePrefix(fileBucket).length());
        // The returned stream holds the open HTTP response, so the caller must close it.
        return s3Client.getObject(s -> s.bucket(fileBucket).key(key));
    }

    /**
     * Refusing a blank or same-named private bucket keeps private files out of the bucket that
     * ensureBucket may make publicly readable.
     */
    private String selectedBucket(boolean publicRead) {
        if (publicRead) {
            return bucket;
        }
        if (privateBucket == null || privateBucket.isBlank() || privateBucket.equals(bucket)) {
            throw new BusinessException("请配置独立的 storage.s3.private-bucket 私有桶");
        }
        return privateBucket;
    }

    private String bucketFor(String url) {
        // Paths under the private prefix map to the private bucket, and everything else is tested
        // against the public one. The rest of the path must be eight digits, a slash, 32 lowercase
        // hex characters and an optional lowercase extension of up to 16 characters; null or any
        // other shape is rejected.
        String selected = privateBucket != null && !privateBucket.isBlank() && url != null
                && url.startsWith(filePrefix(privateBucket))
                ? privateBucket : bucket;
        String prefix = filePrefix(selected);
        if (url == null || !url.startsWith(prefix)
                || !url.substring(prefix.length()).matches("[0-9]{8}/[a-f0-9]{32}(?:\\.[a-z0-9]{1,16})?")) {
            throw new BusinessException("文件路径不属于当前存储");
        }
        return selected;
    }

    private String filePrefix(String selected) {
        // Trailing slashes are stripped, so both "h/" and "h" give "h/<bucket>/".
        String host = domain != null && !domain.isBlank() ? domain : endpoint;
        return host.replaceAll("/+$", "") + "/" + selected + "/";
    }

    /**
     * Never creates the private bucket: headBucket throws if it is missing. It rejects ACL grants
     * to the AllUsers or AuthenticatedUsers groups and a policy marked public. A missing policy
     * counts as private, and any other S3 error propagates. The flag is set only after every check
     * passes, so a failure is retried on the next call; synchronized keeps concurrent first calls
     * from checking twice.
     */
    private synchronized void ensurePrivateBucket() {
        if (privateReady) {
            return;
        }
        String selected = selectedBucket(false);
        s3Client.headBucket(s -> s.bucket(selected));
        var acl = s3Client.getBucketAcl(s -> s.bucket(selected));
        boolean publicGrant = acl.grants().stream().anyMatch(g -> g.grantee().uri() != null
                && (g.grantee().uri().endsWith("/AllUsers")
                || g.grantee().uri().endsWith("/AuthenticatedUsers")));
        if (publicGrant) {
            throw new BusinessException("私有桶不能允许公开访问");
        }
        try {
            var status = s3Client.getBucketPolicyStatus(s -> s.bucket(selected));
            if (Boolean.TRUE.equals(status.policyStatus().isPublic())) {
                throw new BusinessException("私有桶策略不能允许公开访问");
            }
        } catch (S3Exception error) {
            // Error details may be null, and are then treated as an unknown error.
            if (!"NoSuchBucketPolicy".equals(error.awsErrorDetails() == null
                    ? null : error.awsErrorDetails().errorCode())) {
                throw error;
            }
        }
        privateReady = true;
    }

    /**
     * A 404 from headBucket means the bucket is missing and is created here; any other status is
     * rethrown. An existing bucket keeps whatever policy it already has.
     */
    private synchronized void ensureBucket() {
        if (bucketReady) {
            return;
        }
        if (!newBucket) {
            try {
                s3Client.headBucket(s -> s.bucket(bucket));
            } catch (S3Exception e) {
                if (e.statusCode() != 404) {
                    throw e;
                }
                s3Client.createBucket(s -> s.bucket(bucket));
                newBucket = true;
            }
        }
        if (newBucket) {
            // Lets anyone GetObject any key in the bucket, which is what makes getUrl links
            // readable without credentials.
            String policy = """
                    {"Version":"2012-10-17","Statement":[{"Effect":"Allow","Principal":"*","Action":"s3:GetObject","Resource":"arn:aws:s3:::%s/*"}]}""".formatted(bucket);
            s3Client.putBucketPolicy(s -> s.bucket(bucket).policy(policy));
        }
        bucketReady = true;
    }
}
