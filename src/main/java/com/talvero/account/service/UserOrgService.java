/*
 * Maintains the account_user_org links for a single user. getList reads the user's enabled
 * organisation ids sorted by org_id, and update replaces the whole set inside a transaction the
 * caller has already opened. update checks the requested ids and skips writing when they match the
 * current list; otherwise it deletes every link the user has and inserts one link per id.
 */
package com.talvero.account.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.account.mapper.OrgMapper;
import com.talvero.account.mapper.UserOrgMapper;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.entity.UserOrg;
import com.talvero.common.exception.BusinessException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户组织关联服务
 */
@Service
@RequiredArgsConstructor
public class UserOrgService {

    private final AccountWriteLock writes;
    private final JdbcTemplate jdbc;
    private final OrgMapper orgs;
    private final UserOrgMapper links;

    public List<String> getList(String userId) {
        return jdbc.queryForList("""
                SELECT org_id
                FROM account_user_org
                WHERE user_id=? AND is_enable=1 
                ORDER BY org_id""", String.class, userId);
    }

    /**
     * 替换组织集合。调用方负责开启事务并把写操作纳入同一边界。
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public boolean update(String userId, List<String> ids) {
        writes.acquire();
        // An empty list is accepted and clears the user's links, while null, blank ids or more
        // than 100 entries are rejected.
        if (ids == null || ids.size() > 100 || ids.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new BusinessException("组织列表无效，最多 100 项");
        }
        // Deduplication matters for the count check: [a, a] would otherwise compare a count of 1
        // against a size of 2 and fail.
        List<String> selected = ids.stream().distinct().sorted().toList();
        if (!selected.isEmpty()) {
            Long count = orgs.selectCount(new LambdaQueryWrapper<Org>()
                    .in(Org::getId, selected).eq(Org::getIsEnable, true));
            if (count != selected.size()) {
                throw new BusinessException("组织不存在或已停用");
            }
        }
        // Both lists are sorted, so an unchanged set returns false without any write. getList sees
        // only enabled links, whereas the delete below removes all of the user's links.
        List<String> before = getList(userId);
        if (before.equals(selected)) {
            return false;
        }
        links.delete(new LambdaQueryWrapper<UserOrg>().eq(UserOrg::getUserId, userId));
        for (String id : selected) {
            UserOrg link = new UserOrg();
            link.setUserId(userId);
            link.setOrgId(id);
            links.insert(link);
        }
        return true;
    }
}
