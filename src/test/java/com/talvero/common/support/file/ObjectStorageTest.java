/*
 * Runs FileManager against an Aliyun OSS stub and an S3FileServiceImpl against a local s3rver
 * process. Both servers start once in a static block, before the Spring context, because the
 * DynamicPropertySource method reads their endpoints to fill storage.aliyun.endpoint and
 * storage.s3.endpoint. The fixed properties select aliyun storage for FileManager and give both
 * backends the same public and private bucket names. The S3 service is built by hand in the same
 * context, so it binds storage.s3.* while FileManager stays on OSS.
 */
package com.talvero.common.support.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileManager;
import com.talvero.common.support.file.service.impl.S3FileServiceImpl;
import com.talvero.stubs.AliyunOssStub;
import com.talvero.stubs.S3rverProcess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * J9: files on Aliyun OSS (its stand-in) through FileManager with storage.type=aliyun; J8: files on S3
 * (s3rver) through an S3FileServiceImpl that this context creates and binds from storage.s3.*.
 */
@TestPropertySource(properties = {"storage.type=aliyun", "storage.aliyun.access-key-id=stub",
        "storage.aliyun.access-key-secret=stub", "storage.aliyun.bucket=talvero-public",
        "storage.aliyun.private-bucket=talvero-private", "storage.s3.access-key=" + S3rverProcess.KEY,
        "storage.s3.secret-key=" + S3rverProcess.KEY, "storage.s3.bucket=talvero-public",
        "storage.s3.private-bucket=talvero-private"})
class ObjectStorageTest extends IntegrationTest {

    // Shared by every test in the class; their endpoints are known only once they have started.
    static final AliyunOssStub OSS;
    static final S3rverProcess S3;

    static {
        // The constructors throw checked exceptions, which a static initializer cannot declare, so
        // they are wrapped; any failure aborts class loading.
        try {
            OSS = new AliyunOssStub();
            S3 = new S3rverProcess("talvero-public", "talvero-private");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void endpoints(DynamicPropertyRegistry registry) {
        // Method references delay reading each endpoint until the context asks for the property.
        registry.add("storage.aliyun.endpoint", OSS::endpoint);
        registry.add("storage.s3.endpoint", S3::endpoint);
    }

    @Autowired
    FileManager files;

    @Autowired
    ApplicationContext context;

    // Only builds the upload; each caller decides which service receives it.
    static FileUpload upload(String name, String text, boolean publicRead) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new FileUpload(name, bytes.length, "text/plain", new ByteArrayResource(bytes), publicRead, null);
    }

    // Closes the download stream after reading it whole.
    String read(String id) throws Exception {
        try (InputStream in = files.download(id).content().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void filesOnAliyunOss() throws Exception {
        loginAs(UUID.randomUUID().toString(), "GUEST");
        FileUpload shown = upload("oss.txt", "公开内容", true);
        FileInfo info = files.upload(shown);
        String host = OSS.endpoint().replace("://", "://talvero-public.");
        assertThat(info.getUrl()).isEqualTo(host + "/" + shown.key());
        // The stub keeps each object as a file under root/bucket/key, so the stored bytes can be
        // checked on disk.
        Path stored = OSS.root().resolve("talvero-public").resolve(shown.key());
        assertThat(stored).hasContent("公开内容");
        assertThat(files.getByUrl(info.getUrl()).getId()).isEqualTo(info.getId());
        assertThat(read(info.getId())).isEqualTo("公开内容");

        // A private bucket that the public may read is refused before any bytes are written.
        OSS.acl("talvero-private", "public-read");
        // With the private bucket's ACL set to public-read, the upload fails with a
        // BusinessException; the ACL is set back to private before the next upload, which then
        // succeeds.
        assertThatThrownBy(() -> files.upload(upload("secret.txt", "私有", false)))
                .isInstanceOf(BusinessException.class).hasMessage("私有桶不能允许公开访问");
        OSS.acl("talvero-private", "private");
        FileInfo secret = files.upload(upload("secret.txt", "私有内容", false));
        // Private files are served through the API URL, not a bucket URL.
        assertThat(secret.getUrl()).isEqualTo("/api/v1/files/" + secret.getId() + "/content");
        assertThat(read(secret.getId())).isEqualTo("私有内容");

        assertThat(files.delete(info.getId())).isTrue();
        // Deleting removes the stored object from the stub's disk as well as the record.
        assertThat(Files.exists(stored)).isFalse();
        assertThatThrownBy(() -> files.download(info.getId())).isInstanceOf(BusinessException.class);
    }

    @Test
    void filesOnS3() throws Exception {
        // createBean builds and autowires a new instance that the context does not register as a
        // singleton, so the context never closes it; the finally block does.
        S3FileServiceImpl s3 = context.getAutowireCapableBeanFactory().createBean(S3FileServiceImpl.class);
        try {
            FileUpload upload = upload("s3.txt", "对象内容", true);
            FileInfo info = s3.uploadFile(upload);
            // S3 uses the path-style URL: endpoint, then bucket, then key.
            assertThat(info.getUrl()).isEqualTo(S3.endpoint() + "/talvero-public/" + upload.key());
            try (InputStream in = s3.openFile(info.getUrl())) {
                assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).isEqualTo("对象内容");
            }
            assertThat(s3.deleteFile(info.getUrl())).isTrue();
            // Once deleted, the object is gone, and openFile lets the SDK's NoSuchKeyException
            // through.
            assertThatThrownBy(() -> s3.openFile(info.getUrl())).isInstanceOf(NoSuchKeyException.class);
            // Only object keys of this storage are accepted.
            assertThatThrownBy(() -> s3.deleteFile(S3.endpoint() + "/talvero-public/../" + upload.key()))
                    .isInstanceOf(BusinessException.class).hasMessage("文件路径不属于当前存储");
        } finally {
            s3.close();
        }
    }
}
