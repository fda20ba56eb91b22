/*
 * Drives FileManager on local storage through a file's life: upload, lookup by URL, download,
 * binding to a business record through rich text, replacement, release, deletion and the timed
 * cleanup, plus the permission checks on private files. The binding state is read straight from
 * frame_file.state, so it can be checked after each call. Calls that change bindings run inside
 * TransactionTemplate, and the steps run in order because each relies on the state the previous
 * one left.
 */
package com.talvero.common.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talvero.IntegrationTest;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.model.FileInfo;
import com.talvero.common.support.file.model.FileUpload;
import com.talvero.common.support.file.service.FileManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.support.TransactionTemplate;

/** J7: files on local storage through FileManager. */
class FileManagerTest extends IntegrationTest {

    @Autowired
    FileManager files;

    @Autowired
    TransactionTemplate transaction;

    @Autowired
    JdbcTemplate jdbc;


    /**
     * The size passed is the UTF-8 byte length, not the character count; for example, two CJK
     * characters give 6.
     */
    FileInfo upload(String name, String text, boolean publicRead) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return files.upload(new FileUpload(name, bytes.length, "text/plain", new ByteArrayResource(bytes), publicRead, null));
    }

    /**
     * Reads the whole download and decodes it as UTF-8; download applies the current user's
     * permission checks, which privateFilesNeedTheirPermissions relies on.
     */
    String read(String id) throws Exception {
        return new String(files.download(id).content().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the state column by id; queryForObject throws once the row is gone.
     */
    String state(String id) {
        return jdbc.queryForObject("SELECT state FROM frame_file WHERE id = ?", String.class, id);
    }

    @Test
    void uploadSyncReplaceBindReleaseDeleteAndCleanup() throws Exception {
        // A random user id with the GUEST role does the uploading, so the owner is a user no other
        // test uses.
        loginAs(UUID.randomUUID().toString(), "GUEST");
        FileInfo image = upload("a.png", "图片", true);
        FileInfo other = upload("b.png", "另一张", true);
        assertThat(files.getByUrl(image.getUrl()).getId()).isEqualTo(image.getId());
        assertThat(read(image.getId())).isEqualTo("图片");

        // A rich text names the image: it is bound to the notice; replacing it binds the other one.
        String notice = UUID.randomUUID().toString();
        // sync with no file ids and HTML whose img src is the image URL binds that image to the
        // notice record.
        transaction.executeWithoutResult(status -> files.sync("notice", notice, List.of(),
                "<p>见图 <img src=\"" + image.getUrl() + "\"></p>"));
        assertThat(state(image.getId())).isEqualTo("Bound");
        // A bound file cannot be deleted: delete throws rather than returning false.
        assertThatThrownBy(() -> files.delete(image.getId())).isInstanceOf(BusinessException.class);
        // replace swaps the image URL for the other file's URL, after which the other file is
        // bound.
        transaction.executeWithoutResult(status -> files.replace(image.getUrl(), other.getUrl()));
        assertThat(state(other.getId())).isEqualTo("Bound");
        // Clearing the notice's references returns the image to Pending.
        transaction.executeWithoutResult(status -> files.clear("notice", List.of(notice)));
        assertThat(state(image.getId())).isEqualTo("Pending");

        transaction.executeWithoutResult(status -> files.bind(image.getId()));
        assertThat(state(image.getId())).isEqualTo("Bound");
        transaction.executeWithoutResult(status -> files.release(image.getId()));
        assertThat(state(image.getId())).isEqualTo("Pending");
        // Only a Pending file deletes; afterwards its URL no longer resolves.
        assertThat(files.delete(image.getId())).isTrue();
        assertThatThrownBy(() -> files.getByUrl(image.getUrl())).isInstanceOf(BusinessException.class);

        // cleanup removes what nothing references once it has waited a day.
        jdbc.update("UPDATE frame_file SET state = 'Pending', update_at = NOW() - INTERVAL 2 DAY WHERE id = ?", other.getId());
        files.cleanup();
        // cleanup removes the row itself, not just its state.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM frame_file WHERE id = ?", Long.class, other.getId())).isZero();
    }

    @Test
    void privateFilesNeedTheirPermissions() throws Exception {
        loginAs(UUID.randomUUID().toString(), "GUEST");
        FileInfo secret = upload("secret.txt", "机密", false);
        // A private file gets an API content URL built from its id instead of a storage URL.
        assertThat(secret.getUrl()).isEqualTo("/api/v1/files/" + secret.getId() + "/content");

        // A second random GUEST, not the uploader, is refused both download and delete.
        loginAs(UUID.randomUUID().toString(), "GUEST");
        assertThatThrownBy(() -> files.download(secret.getId())).isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(() -> files.delete(secret.getId())).isInstanceOf(AccessDeniedException.class);

        // ROOT passes the checks that refused the guest, and can both read and delete.
        loginAs(UUID.randomUUID().toString(), "ROOT");
        assertThat(read(secret.getId())).isEqualTo("机密");
        assertThat(files.delete(secret.getId())).isTrue();
    }
}
