/*
 * Manages organization rows kept as a tree, where each row stores a parent id and a
 * comma-separated tree path of ancestor ids starting at "0". The read methods load flat rows and
 * build nested view objects or options in memory by grouping on parent id, while getChildren
 * serves one level at a time. add, update and delete each call writes.acquire() first, then
 * validate codes, parents and subtree size, and keep tree paths consistent. update rewrites
 * descendant paths when a node moves, and delete removes a whole subtree once no users are linked.
 */
package com.talvero.account.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.account.converter.OrgConverter;
import com.talvero.account.mapper.OrgMapper;
import com.talvero.account.mapper.RoleOrgMapper;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.entity.RoleOrg;
import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.query.OrgQuery;
import com.talvero.account.model.vo.OrgVO;
import com.talvero.account.service.AccountWriteLock;
import com.talvero.account.service.OrgService;
import com.talvero.common.base.BaseEntity;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.model.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class OrgServiceImpl
        extends ServiceImpl<OrgMapper, Org>
        implements OrgService {
    /**
     * Acquired as the first statement of add, update and delete, before any check or write.
     */
    private final AccountWriteLock writes;
    private final OrgConverter orgConverter;
    private final JdbcTemplate jdbc;
    private final RoleOrgMapper roleOrgMapper;

    /**
     * 获取组织树形列表
     *
     * @return 组织树结构列表
     */
    @Override
    public List<OrgVO> getList(OrgQuery queryParams) {
        String keywords = queryParams.getKeywords();
        Boolean isEnable = queryParams.getIsEnable();

        // Both filters are optional: a blank keyword skips the name match and a null isEnable
        // skips the status match. Sorting by sort number, then id, fixes sibling order, and
        // groupingBy keeps that order in each child list.
        List<Org> orgList = this.list(new LambdaQueryWrapper<Org>()
                .like(StrUtil.isNotBlank(keywords), Org::getName, keywords)
                .eq(isEnable != null, BaseEntity::getIsEnable, isEnable)
                .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId));

        if (CollectionUtil.isEmpty(orgList)) {
            return Collections.emptyList();
        }

        // A row whose parent is not among the loaded rows becomes a root, so a match whose parent
        // was filtered out still appears at the top level.
        Set<String> orgIds = orgList.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());
        // Every loaded row needs a non-null parent id, since groupingBy throws on null keys.
        Map<String, List<Org>> children = orgList.stream()
                .collect(Collectors.groupingBy(Org::getParentId));

        return orgList.stream()
                .filter(org -> !orgIds.contains(org.getParentId()))
                .map(org -> toOrgTree(org, children))
                .toList();
    }

    /**
     * Converts the org, then recurses depth-first into the children grouped under its id. A node
     * without children gets an empty list.
     */
    private OrgVO toOrgTree(Org org, Map<String, List<Org>> children) {
        OrgVO vo = orgConverter.toVo(org);
        vo.setChildren(children.getOrDefault(org.getId(), List.of()).stream()
                .map(child -> toOrgTree(child, children))
                .toList());
        return vo;
    }

    @Override
    public List<Option<String>> getChildren(String parentId) {
        // "0" selects the top level: enabled orgs whose parent is not an enabled org, which also
        // lifts children of disabled orgs to the top. Any other value selects enabled direct
        // children of that parent.
        boolean root = "0".equals(parentId);
        List<Org> nodes = this.list(new LambdaQueryWrapper<Org>()
                .eq(!root, Org::getParentId, parentId)
                .notInSql(root, Org::getParentId, "SELECT id FROM account_org WHERE is_enable=1")
                .eq(BaseEntity::getIsEnable, Boolean.TRUE)
                .select(BaseEntity::getId, Org::getName)
                .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId));
        if (nodes.isEmpty()) {
            return List.of();
        }
        // A single query finds which returned nodes have an enabled child. For example, if node 7
        // has one, 7 is in this set and is marked non-leaf.
        Set<String> parents = list(new LambdaQueryWrapper<Org>()
                .eq(BaseEntity::getIsEnable, Boolean.TRUE)
                .in(Org::getParentId, nodes.stream().map(BaseEntity::getId).toList())
                .select(Org::getParentId))
                .stream().map(Org::getParentId).collect(Collectors.toSet());
        return nodes.stream().map(org -> {
            Option<String> option = new Option<>(org.getId(), org.getName());
            option.setLeaf(!parents.contains(org.getId()));
            return option;
        }).toList();
    }

    @Override
    public List<Option<String>> getSelectedOptions(List<String> ids) {
        if (ids.isEmpty()) {
            return List.of();
        }
        // Disabled orgs are still returned, flagged disabled and given a suffix. Ids with no row
        // are dropped, and the result follows query order rather than the order of ids.
        return this.list(new LambdaQueryWrapper<Org>()
                .in(BaseEntity::getId, ids)
                .select(BaseEntity::getId, Org::getName, BaseEntity::getIsEnable))
                .stream()
                .map(org -> {
                    Option<String> option = new Option<>(org.getId(),
                            org.getName() + (Boolean.TRUE.equals(org.getIsEnable()) ? "" : "（已停用）"));
                    option.setDisabled(!Boolean.TRUE.equals(org.getIsEnable()));
                    return option;
                })
                .toList();
    }

    /**
     * 获取部门下拉选项
     *
     * @return 部门树形下拉选项
     */
    @Override
    public List<Option<String>> getOptions() {
        // Only enabled orgs load, so a child of a disabled org has no loaded parent and becomes a
        // root option.
        List<Org> orgList = this.list(new LambdaQueryWrapper<Org>()
                .eq(BaseEntity::getIsEnable, Boolean.TRUE)
                .select(BaseEntity::getId, Org::getParentId, Org::getName)
                .orderByAsc(BaseEntity::getSortNumber, BaseEntity::getId));

        if (CollectionUtil.isEmpty(orgList)) {
            return Collections.emptyList();
        }

        Set<String> orgIds = orgList.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());
        Map<String, List<Org>> children = orgList.stream()
                .collect(Collectors.groupingBy(Org::getParentId));

        return orgList.stream()
                .filter(org -> !orgIds.contains(org.getParentId()))
                .map(org -> toOrgOption(org, children))
                .toList();
    }

    /**
     * 新增部门
     *
     * @param formData 部门表单对象
     * @return 新增部门ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(OrgForm formData) {
        writes.acquire();
        // 验证编号的唯一性（防止重复）
        String code = formData.getCode();
        // Any existing row with this code makes Assert throw an IllegalArgumentException.
        long count = this.count(new LambdaQueryWrapper<Org>()
                .eq(Org::getCode, code)
        );
        Assert.isTrue(count == 0, "组织编号已存在");

        Org entity = orgConverter.toEntity(formData);
        // Clearing the id lets save assign the new id that is returned. The revision starts at 0.
        entity.setId(null);
        entity.setRevision(0L);

        // 生成部门树路径
        String treePath = generateOrgTreePath(formData.getParentId());
        entity.setTreePath(treePath);
        boolean result = this.save(entity);
        Assert.isTrue(result, "组织保存失败");
        return entity.getId();
    }

    /**
     * 获取部门表单数据
     *
     * @param orgId 部门ID
     * @return 部门表单数据
     */
    @Override
    public OrgForm getForm(String orgId) {
        Org entity = this.getOne(new LambdaQueryWrapper<Org>()
                .eq(BaseEntity::getId, orgId)
        );
        Assert.notNull(entity, "组织不存在或无权访问");
        return orgConverter.toForm(entity);
    }

    /**
     * 更新部门
     *
     * @param orgId    部门ID
     * @param formData 部门表单对象
     * @return 部门ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String update(String orgId, OrgForm formData) {
        writes.acquire();
        // 验证编号的唯一性（防止重复）
        String code = formData.getCode();
        // Same rule as add, but the org's own row is excluded, so keeping its current code passes.
        long count = this.count(new LambdaQueryWrapper<Org>()
                .ne(BaseEntity::getId, orgId)
                .eq(Org::getCode, code)
        );
        Assert.isTrue(count == 0, "组织编号已存在");
        Org existsOrg = this.getOne(new LambdaQueryWrapper<Org>()
                .eq(BaseEntity::getId, orgId)
                .select(BaseEntity::getId, Org::getParentId, Org::getTreePath, Org::getRevision));
        Assert.notNull(existsOrg, "组织不存在");
        existsOrg.checkRevision(formData.getRevision());

        String parentId = formData.getParentId();
        Assert.isFalse(Objects.equals(orgId, parentId), "上级组织不能为自己");
        Org entity = orgConverter.toEntity(formData);
        entity.setId(orgId);

        String treePath = generateOrgTreePath(formData.getParentId());
        String[] ids = treePath.split(",");
        // A path lists every ancestor, so finding orgId in the new path means the chosen parent
        // lies inside this org's subtree. For example, org 5 at "0" moved under org 12 at "0,5"
        // gives "0,5,12" and is rejected.
        Assert.isFalse(Arrays.asList(ids).contains(orgId), "上级组织不能为当前子组织");
        entity.setTreePath(treePath);

        List<String> descendants = List.of();
        // Descendants are touched only when the path changes. FIND_IN_SET matches rows whose path
        // contains orgId, and fetching 1001 rows lets checkAccess reject subtrees of more than
        // 1000.
        if (!Objects.equals(existsOrg.getTreePath(), treePath)) {
            descendants = this.listObjs(new LambdaQueryWrapper<Org>()
                    .select(BaseEntity::getId)
                    .apply("FIND_IN_SET({0}, tree_path)", orgId)
                    .last("LIMIT 1001"), Object::toString);
            checkAccess(descendants);
        }
        // An update that reports no changed row becomes a ConflictException before any descendant
        // is rewritten.
        boolean result = this.updateById(entity);
        if (!result) {
            throw new ConflictException();
        }
        if (!descendants.isEmpty()) {
            // Each descendant keeps the tail after the moved org and swaps the prefix. For
            // example, with old path "0", new path "0,3,12" and org 5, oldPrefix "0,5" has length
            // 3, so "0,5,7" keeps ",7" from position 4 and becomes "0,3,12,5,7". Each rewritten
            // row's revision is incremented.
            String oldPrefix = existsOrg.getTreePath() + "," + orgId;
            String newPrefix = treePath + "," + orgId;
            this.update(new LambdaUpdateWrapper<Org>()
                    .in(BaseEntity::getId, descendants)
                    .setSql("revision = revision + 1")
                    .setSql("tree_path = CONCAT({0}, SUBSTRING(tree_path, {1}))", newPrefix, oldPrefix.length() + 1));
        }
        return entity.getId();
    }

    private static Option<String> toOrgOption(Org org, Map<String, List<Org>> children) {
        Option<String> option = new Option<>(org.getId(), org.getName());
        List<Option<String>> options = children.getOrDefault(org.getId(), List.of())
                .stream()
                .map(child -> toOrgOption(child, children))
                .toList();
        if (!options.isEmpty()) {
            option.setChildren(options);
        }
        return option;
    }

    /**
     * 删除部门
     *
     * @param ids 部门ID，多个以英文逗号(,)分割
     * @return 是否删除成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean delete(String ids) {
        writes.acquire();
        if (StrUtil.isBlank(ids)) {
            return false;
        }

        // Duplicates are removed so checkAccess compares sizes against distinct ids.
        List<String> targets = Arrays.stream(ids.split(","))
                .distinct()
                .toList();
        checkAccess(targets);

        LambdaQueryWrapper<Org> query = new LambdaQueryWrapper<Org>()
                .select(BaseEntity::getId)
                .in(BaseEntity::getId, targets);
        // Matches the targets or any row whose path contains a target, which collects each
        // target's whole subtree. The 1001-row limit lets the next check reject more than 1000.
        targets.forEach(id -> query.or().apply("FIND_IN_SET({0}, tree_path)", id));
        List<String> orgIds = this.listObjs(query.last("LIMIT 1001"), Object::toString);

        checkAccess(orgIds);

        Long userCount = jdbc.queryForObject(
                "SELECT COUNT(*) FROM account_user_org WHERE org_id IN ("
                        + String.join(",", Collections.nCopies(orgIds.size(), "?")) + ")",
                Long.class,
                orgIds.toArray());
        // A user linked to any collected org blocks the whole delete.
        Assert.isTrue(userCount == 0, "组织或子组织仍有关联用户，请先调整组织归属");

        // 分批删除角色组织关联，直到不足一批
        while (roleOrgMapper.delete(new LambdaQueryWrapper<RoleOrg>()
                .in(RoleOrg::getOrgId, orgIds)
                .last("LIMIT 500")) == 500) {
        }
        // A false result fails the Assert and rolls back the transaction, including the role-link
        // deletes.
        Assert.isTrue(this.removeByIds(orgIds), "组织删除失败");
        return true;
    }

    /**
     * 生成部门树路径
     */
    private String generateOrgTreePath(String parentId) {
        // Top-level orgs get "0"; otherwise the result is the parent's path plus the parent's id.
        // For example, parent 12 at "0,5" gives "0,5,12". A missing parent fails the Assert.
        if ("0".equals(parentId)) {
            return "0";
        } else {
            Org parent = this.getOne(new LambdaQueryWrapper<Org>()
                    .eq(BaseEntity::getId, parentId)
            );
            Assert.notNull(parent, "上级组织不存在或无权访问");
            return parent.getTreePath() + "," + parent.getId();
        }
    }

    /**
     * Throws BusinessException for more than 1000 ids. Otherwise every id must come back from an
     * id lookup, or AccessDeniedException is thrown. An empty list passes.
     */
    private void checkAccess(List<String> ids) {
        if (ids.size() > 1000) {
            throw new BusinessException("每次最多处理 1000 个组织，请分批操作");
        }
        if (!ids.isEmpty()) {
            List<Org> ownedOrgs = list(new LambdaQueryWrapper<Org>()
                    .select(BaseEntity::getId)
                    .in(BaseEntity::getId, ids));
            if (ownedOrgs.size() != ids.size()) {
                throw new AccessDeniedException("组织不存在或无权访问");
            }
        }
    }
}
