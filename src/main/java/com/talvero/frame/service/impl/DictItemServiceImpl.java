/*
 * Manages dictionary items that belong to a parent dictionary identified by its code. Reads use
 * custom mapper queries or the item table filtered by dictionary ID. Each write runs in a
 * transaction: it first locks the parent dictionary row through lockDict, then changes only items
 * carrying that dictionary's ID, and publishes a DictChangedEvent with the dictionary code once
 * the change has succeeded.
 */
package com.talvero.frame.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.impl.ServiceImpl;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.frame.converter.DictItemConverter;
import com.talvero.frame.event.DictChangedEvent;
import com.talvero.frame.mapper.DictItemMapper;
import com.talvero.frame.mapper.DictMapper;
import com.talvero.frame.model.entity.Dict;
import com.talvero.frame.model.entity.DictItem;
import com.talvero.frame.model.form.DictItemForm;
import com.talvero.frame.model.query.DictItemQuery;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.model.vo.DictItemPageVO;
import com.talvero.frame.service.DictItemService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DictItemServiceImpl extends ServiceImpl<DictItemMapper, DictItem> implements DictItemService {
    private final DictItemConverter dictItemConverter;
    private final ApplicationEventPublisher events;
    /**
     * Resolves dictionary codes to rows, both for reads and for the lock taken in lockDict.
     */
    private final DictMapper dictMapper;

    /**
     * 字典项分页列表
     *
     * @param queryParams 字典项分页查询参数
     * @return {@link Page} 字典项分页列表
     */
    @Override
    public Page<DictItemPageVO> getDictItemPage(DictItemQuery queryParams) {
        // The page number and size come from the query, and the custom mapper query receives this
        // page together with all the query parameters.
        Page<DictItemPageVO> page = new Page<>(queryParams.getPageNum(), queryParams.getPageSize());

        return this.baseMapper.getDictItemPage(page, queryParams);
    }

    /**
     * 字典项列表（下拉选项）
     *
     * @param dictCode 字典编码
     * @return {@link List} 字典项列表
     */
    @Override
    public List<DictItemOptionVO> getDictItems(String dictCode) {
        return this.baseMapper.getDictItems(dictCode);
    }

    /**
     * 获取字典项表单数据
     *
     * @param dictCode 字典编码
     * @param itemId   字典项ID
     * @return {@link DictItemForm} 字典项表单类
     */
    @Override
    public DictItemForm getDictItemForm(String dictCode, String itemId) {
        Dict dict = dictMapper.selectOne(new LambdaQueryWrapper<Dict>().eq(Dict::getDictCode, dictCode));
        if(dict == null) {
            throw new BusinessException("字典不存在");
        }
        // Matching on both the dictionary ID and the item ID means an item from another dictionary
        // is reported as missing.
        DictItem entity = getOne(new LambdaQueryWrapper<DictItem>().eq(DictItem::getDictId, dict.getId()).eq(DictItem::getId, itemId));
        if(entity == null) {
            throw new BusinessException("字典项不存在");
        }
        DictItemForm form = dictItemConverter.toForm(entity);
        form.setDictCode(dictCode);
        return form;
    }

    @Override
    @Transactional
    public boolean saveDictItem(DictItemForm formData) {
        Dict dict = lockDict(formData.getDictCode());
        DictItem entity = dictItemConverter.toEntity(formData);
        // The ID is cleared so the form cannot choose it, the revision starts at 0, and the
        // dictionary ID comes from the locked row rather than the form.
        entity.setId(null);
        entity.setRevision(0L);
        entity.setDictId(dict.getId());
        boolean result = this.save(entity);
        if(result){
            events.publishEvent(new DictChangedEvent(dict.getDictCode()));
        }
        return result;
    }

    @Override
    @Transactional
    public boolean updateDictItem(DictItemForm formData) {
        Dict dict = lockDict(formData.getDictCode());
        // FOR UPDATE holds the item row until the transaction ends, and the dictionary ID filter
        // keeps out items of other dictionaries.
        DictItem previous = getOne(new LambdaQueryWrapper<DictItem>()
                .eq(DictItem::getId, formData.getId())
                .eq(DictItem::getDictId, dict.getId())
                .last("FOR UPDATE")
        );
        if (previous == null) {
            throw new BusinessException("字典项不存在");
        }
        // The locked row's revision is checked against the one the client loaded, before the
        // write.
        previous.checkRevision(formData.getRevision());
        DictItem entity = dictItemConverter.toEntity(formData);
        boolean result = this.updateById(entity);
        // A false update means no row changed and is raised as a conflict, so this method only
        // ever returns true.
        if (!result) {
            throw new ConflictException();
        }
        events.publishEvent(new DictChangedEvent(dict.getDictCode()));
        return result;
    }

    @Override
    @Transactional
    public void deleteDictItemByIds(String dictCode, String ids) {
        Dict dict = lockDict(dictCode);
        // For ids "3,5,3" the list is ["3","5"]. ids must not be null, and the delete covers only
        // items of the locked dictionary.
        List<String> idList = Arrays.stream(ids.split(",")).distinct().toList();
        boolean isDelete = remove(new LambdaQueryWrapper<DictItem>().eq(DictItem::getDictId, dict.getId()).in(DictItem::getId, idList));
        // The event fires only when at least one row was removed.
        if(isDelete){
            events.publishEvent(new DictChangedEvent(dictCode));
        }
    }

    /**
     * 按编码锁定字典行，并确认锁定后编码未被修改
     */
    private Dict lockDict(String code) {
        // First the ID is read by code, without a lock.
        Dict found = dictMapper.selectOne(new LambdaQueryWrapper<Dict>()
                .select(Dict::getId)
                .eq(Dict::getDictCode, code));
        if (found == null) {
            throw new BusinessException("字典不存在");
        }
        // The row is then locked by primary key and its code checked again. If "gender" resolved
        // to an ID whose row was deleted, or whose code changed before the lock, the call fails
        // before any item is touched.
        Dict dict = dictMapper.selectOne(new LambdaQueryWrapper<Dict>()
                .eq(Dict::getId, found.getId())
                .last("FOR UPDATE"));
        if (dict == null || !code.equals(dict.getDictCode())) {
            throw new BusinessException("字典已变化，请刷新重试");
        }
        return dict;
    }
}
