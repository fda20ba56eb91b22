/*
 * Tests notices end to end as the root admin, using users inserted straight into account_user. The
 * first test subscribes a Redis listener to the notice.changed channel and queues every JSON push
 * it hears. next then matches a push to a notice by its id, so the listener must be running before
 * any publish and is destroyed in finally. Recipients are read back as unread rows of
 * frame_user_notice. The second test publishes two notices to one reader and follows the inbox
 * read flags as a detail is opened and readAll runs. It then checks that a user outside the range
 * is refused.
 */
package com.talvero.frame;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.util.Uuid7;
import com.talvero.frame.model.form.NoticeForm;
import com.talvero.frame.model.query.NoticeQuery;
import com.talvero.frame.model.vo.NoticePageVO;
import com.talvero.frame.model.vo.UserNoticePageVO;
import com.talvero.frame.service.NoticeService;
import com.talvero.frame.service.UserNoticeService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** J27 notices and J28 the notice inbox. */
class NoticeTest extends SignedInTest {

    @Autowired
    NoticeService notices;
    @Autowired
    UserNoticeService userNotices;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RedisConnectionFactory redis;
    @Autowired
    JsonMapper json;

    @Test
    void noticesArePublishedToChosenAndAllUsersAndPushedAfterCommit() throws Exception {
        loginAs(ADMIN, "ROOT");
        String chosen = user("j27a");
        String other = user("j27b");
        // An unbounded queue filled from the listener container's thread and drained by next,
        // which waits up to five seconds for each message.
        BlockingQueue<JsonNode> pushed = new LinkedBlockingQueue<>();
        RedisMessageListenerContainer listener = new RedisMessageListenerContainer();
        listener.setConnectionFactory(redis);
        // Each body is decoded as UTF-8 and parsed with the injected JsonMapper; every message on
        // the channel is queued, including pushes about notices from other tests.
        listener.addMessageListener((message, pattern) -> pushed.add(json.readTree(new String(message.getBody(),
                StandardCharsets.UTF_8))), new ChannelTopic("notice.changed"));
        // The container needs both afterPropertiesSet and start before it receives anything;
        // without them no push arrives and next fails after its timeout.
        listener.afterPropertiesSet();
        listener.start();
        try {
            notices.saveNotice(form("J27 指定", List.of(chosen, other)));
            // idOf takes the first row of a title search, so the title must be unique to this
            // test.
            String ranged = idOf("J27 指定");
            // Saving alone leaves the notice in the Created state; nothing has been published yet.
            assertThat(notices.getNoticePreview(ranged).getState()).isEqualTo("Created");
            NoticeForm edit = notices.getNoticeFormData(ranged);
            // The range is cut to one user before publishing, so only that user is expected to get
            // an inbox row and be named in the push.
            edit.setTargetUsers(List.of(chosen));
            notices.updateNotice(ranged, edit);
            notices.publishNotice(ranged);
            assertThat(recipients(ranged)).containsExactly(chosen);
            // The push names its receivers as a JSON array, here holding just the one chosen id.
            assertThat(next(pushed, ranged, "published").get("receivers").toString()).isEqualTo("[\"" + chosen + "\"]");
            // A second publish of the same notice is refused with this message.
            assertThatThrownBy(() -> notices.publishNotice(ranged)).hasMessage("通知公告已发布");
            notices.revokeNotice(ranged);
            // The revoke push still names the single receiver of the ranged notice.
            assertThat(next(pushed, ranged, "revoked").get("receivers").size()).isEqualTo(1);
            assertThat(notices.getNoticePreview(ranged).getState()).isEqualTo("Revoked");

            notices.saveNotice(form("J27 全体", null));
            String all = idOf("J27 全体");
            notices.publishNotice(all);
            List<String> users = jdbc.queryForList("SELECT id FROM account_user ORDER BY id", String.class);
            // A notice for All is expected to give every row of account_user an unread inbox row;
            // both lists are sorted by id, so they must match exactly.
            assertThat(recipients(all)).isEqualTo(users);
            assertThat(next(pushed, all, "published").get("receivers").size()).isEqualTo(users.size());
            notices.revokeNotice(all);

            // Both ids joined with a comma are deleted in one call.
            assertThat(notices.deleteNotices(ranged + "," + all)).isTrue();
            // Once deleted, the notice can no longer be previewed.
            assertThatThrownBy(() -> notices.getNoticePreview(all)).isInstanceOf(BusinessException.class);
        } finally {
            // Destroying the container in finally stops its subscription even when an assertion
            // above fails.
            listener.destroy();
        }
    }

    @Test
    void recipientsReadTheirInbox() {
        loginAs(ADMIN, "ROOT");
        String reader = user("j28r");
        String stranger = user("j28s");
        notices.saveNotice(form("J28 一", List.of(reader)));
        String first = idOf("J28 一");
        notices.publishNotice(first);
        notices.saveNotice(form("J28 二", List.of(reader)));
        notices.publishNotice(idOf("J28 二"));

        loginAs(reader);
        // Both notices start unread; the "J28" title filter inside inbox keeps notices from other
        // tests out of these lists.
        assertThat(inbox()).extracting(UserNoticePageVO::getIsRead).containsExactly(0, 0);
        // The publisher's name is the display name of the seeded admin who published the notice.
        assertThat(inbox().get(0).getPublisherName()).isEqualTo("系统管理员");
        // Opening the detail as the reader marks that notice read, which the next inbox check
        // depends on.
        assertThat(notices.getNoticeDetail(first).getContent()).isEqualTo("<p>J28 一</p>");
        // The page order is not pinned here, so the pairs are matched in any order: the opened
        // notice is read and the other is not.
        assertThat(inbox()).extracting(UserNoticePageVO::getTitle, UserNoticePageVO::getIsRead)
                .containsExactlyInAnyOrder(tuple("J28 一", 1), tuple("J28 二", 0));
        // readAll reports true here because one notice was still unread, and false on the second
        // call because nothing was left to mark.
        assertThat(userNotices.readAll()).isTrue();
        assertThat(inbox()).extracting(UserNoticePageVO::getIsRead).containsExactly(1, 1);
        assertThat(userNotices.readAll()).isFalse();

        loginAs(stranger);
        // The stranger is outside this notice's range, so the detail is refused with this message.
        assertThatThrownBy(() -> notices.getNoticeDetail(first)).hasMessage("通知不存在或无权查看");
    }

    private List<UserNoticePageVO> inbox() {
        NoticeQuery query = new NoticeQuery();
        query.setTitle("J28");
        return notices.getMyNoticePage(query).getRecords();
    }

    /**
     * Appending the new id to the username keeps usernames unique across runs; the id is returned
     * because notices target users by id.
     */
    private String user(String name) {
        String id = Uuid7.next();
        jdbc.update("INSERT INTO account_user (id, username, nick) VALUES (?, ?, ?)", id, name + id, name);
        return id;
    }

    /**
     * Only unread rows count as recipients here, sorted by user_id so they can be compared with
     * ordered lists.
     */
    private List<String> recipients(String notice) {
        return jdbc.queryForList("SELECT user_id FROM frame_user_notice WHERE notice_id = ? AND is_read = 0 ORDER BY user_id",
                String.class, notice);
    }

    /**
     * Finds a notice's id from its title and returns the first matching row, so titles must be
     * unique to the test.
     */
    private String idOf(String title) {
        NoticeQuery query = new NoticeQuery();
        query.setTitle(title);
        NoticePageVO row = notices.getNoticePage(query).getRecords().get(0);
        return row.getId();
    }

    /** The next push of this notice, skipping pushes of others on the shared Redis. */
    private static JsonNode next(BlockingQueue<JsonNode> pushed, String notice, String action) throws InterruptedException {
        // A push about another notice is dropped and not put back; a matching push must carry the
        // expected action. When poll gives null after five quiet seconds, the loop ends and the
        // test fails.
        for (JsonNode message; (message = pushed.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (message.at("/payload/noticeId").asString().equals(notice)) {
                assertThat(message.at("/payload/action").asString()).isEqualTo(action);
                return message;
            }
        }
        throw new AssertionError("no push of " + notice);
    }

    /**
     * A null user list makes a notice for All, any other list a Range notice for those ids; the
     * content wraps the title in a paragraph, which the detail check relies on.
     */
    private static NoticeForm form(String title, List<String> users) {
        NoticeForm form = new NoticeForm();
        form.setTitle(title);
        form.setContent("<p>" + title + "</p>");
        form.setType("System");
        form.setLevel("High");
        form.setTarget(users == null ? "All" : "Range");
        form.setTargetUsers(users);
        return form;
    }
}
