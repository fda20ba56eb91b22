/*
 * Stores which orgs each role may access as role-to-org link rows. Reads return an empty list for
 * a null role id or empty role codes, and otherwise delegate to RoleOrgMapper queries.
 * saveRoleOrgs replaces a role's whole link set in one transaction: it validates the list, checks
 * that each org exists and is enabled, deletes the old links and inserts the new ones.
 */
package com.talvero.account.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.mapper.OrgMapper;
import com.talvero.account.mapper.RoleOrgMapper;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.entity.RoleOrg;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.RoleOrgService;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色组织关联服务实现类
 *
 */
@Service
@RequiredArgsConstructor
public class RoleOrgServiceImpl extends ServiceImpl<RoleOrgMapper, RoleOrg> implements RoleOrgService {
    /**
     * Used only to confirm that the chosen orgs exist and are enabled.
     */
    private final OrgMapper orgs;
    private final AccountWriteLock writes;

    /**
     * 根据角色ID获取机构ID
     *
     * @param roleId 角色ID
     * @return 机构ID列表
     */
    @Override
    public List<String> getOrgIdsByRoleId(String roleId) {
        if (roleId == null) {
            return Collections.emptyList();
        }
        return baseMapper.getOrgIdsByRoleId(roleId);
    }

    /**
     * 根据角色编码获取有权限的机构ID列表
     *
     * @param roleCodes 角色编码列表
     * @return 机构ID列表
     */
    @Override
    public List<String> getOrgIdsByRoleCodes(List<String> roleCodes) {
        if (CollectionUtil.isEmpty(roleCodes)) {
            return Collections.emptyList();
        }
        return baseMapper.getOrgIdsByRoleCodes(roleCodes);
    }

    /**
     * 保存角色机构权限
     *
     * @param roleId 角色ID
     * @param orgIds 机构ID列表
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveRoleOrgs(String roleId, List<String> orgIds) {
        writes.acquire();
        // A null role or list, more than 100 entries, or any blank id is rejected before anything
        // is deleted.
        if (roleId == null || orgIds == null || orgIds.size() > 100
                || orgIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new BusinessException("组织列表无效，最多 100 项");
        }
        // The distinct ids are counted against enabled org rows. For example, [a, a, b] becomes
        // [a, b] and needs 2 enabled matches.
        List<String> selected = orgIds.stream().distinct().sorted().toList();
        if (!selected.isEmpty()) {
            long actual = orgs.selectCount(new LambdaQueryWrapper<Org>()
                    .in(BaseEntity::getId, selected)
                    .eq(BaseEntity::getIsEnable, Boolean.TRUE));
            if (actual != selected.size()) {
                throw new BusinessException("组织不存在或已停用");
            }
        }

        // 删除原有角色组织关系
        this.remove(new LambdaQueryWrapper<RoleOrg>()
                .eq(RoleOrg::getRoleId, roleId)
        );

        // 插入新的角色组织关系
        if (CollectionUtil.isEmpty(orgIds)) {
            // An empty list leaves the role with no org links after the delete above.
            return;
        }
        // Duplicates are dropped again so each org is linked once.
        List<RoleOrg> roleOrgs = orgIds.stream()
                .distinct()
                .map(orgId -> new RoleOrg(roleId, orgId))
                .toList();
        baseMapper.insert(roleOrgs);
    }

    @Override
    public void deleteByRoleId(String roleId) {
        // A null role id deletes nothing.
        if (roleId == null) {
            return;
        }
        this.remove(new LambdaQueryWrapper<RoleOrg>()
                .eq(RoleOrg::getRoleId, roleId)
        );
    }
}
