/*
 * Reports which stored files are still in use as user avatars. The input maps storage paths to
 * URLs. It finds users whose avatar equals one of those URLs, locking those rows with FOR UPDATE
 * NOWAIT, then maps each matched URL back to its storage path. A lock conflict becomes a
 * BusinessException asking the caller to retry rather than wait.
 */
package com.talvero.account.adapter;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.talvero.account.mapper.UserMapper;
import com.talvero.account.model.entity.User;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.support.file.service.FileReference;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UserFileReference implements FileReference {

    private final UserMapper users;

    @Override
    public Set<String> findReferenced(Map<String, String> urlsByStoragePath) {
        // An empty map returns at once, so no IN clause with no values is built.
        if (urlsByStoragePath.isEmpty()) {
            return Set.of();
        }
        Set<String> references;
        try {
            // Only id and avatar are read, and rows are locked in ascending id order. NOWAIT makes
            // the database fail at once when another transaction holds one of these rows.
            references = users.selectList(new LambdaQueryWrapper<User>()
                    .select(BaseEntity::getId, User::getAvatar)
                    .in(User::getAvatar, urlsByStoragePath.values())
                    .orderByAsc(BaseEntity::getId)
                    .last("FOR UPDATE NOWAIT"))
                .stream()
                .map(User::getAvatar)
                .collect(Collectors.toSet());
        } catch (PessimisticLockingFailureException error) {
            throw new BusinessException("文件引用正在修改，请稍后重试", error);
        }
        // Example: {"p/1"→"u1", "p/2"→"u2"} with only "u1" stored as an avatar yields {"p/1"}; two
        // paths sharing one referenced URL are both returned.
        return urlsByStoragePath.entrySet().stream()
            .filter(entry -> references.contains(entry.getValue()))
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }
}
