package com.talvero.frame.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.frame.model.entity.DictItem;
import com.talvero.frame.model.form.DictItemForm;
import com.talvero.frame.model.query.DictItemQuery;
import com.talvero.frame.model.vo.DictItemOptionVO;
import com.talvero.frame.model.vo.DictItemPageVO;

import java.util.List;

/**
 * 字典项业务类
 *
 */
public interface DictItemService extends IService<DictItem> {

    /**
     * 字典项分页列表
     *
     * @param queryParams 字典项分页查询参数
     * @return {@link Page} 字典项分页列表
     */
    Page<DictItemPageVO> getDictItemPage(DictItemQuery queryParams);

    /**
     * 字典项列表(下拉选择)
     *
     * @param dictCode 字典编码
     * @return {@link List} 字典项列表
     */
    List<DictItemOptionVO> getDictItems(String dictCode);

    /**
     * 字典项表单数据
     *
     * @param dictCode 字典编码
     * @param itemId   字典项ID
     * @return {@link DictItemForm} 字典项表单
     */
    DictItemForm getDictItemForm(String dictCode, String itemId);

    /**
     * 新增字典项
     *
     * @param formData 字典项表单数据
     * @return {@link Boolean} 是否新增成功
     */
    boolean saveDictItem(DictItemForm formData);

    /**
     * 编辑字典项
     *
     * @param formData 字典项表单数据
     * @return {@link Boolean} 是否编辑成功
     */
    boolean updateDictItem(DictItemForm formData);

    /**
     * 删除字典项
     *
     * @param dictCode      字典编码
     * @param dictItemIds 字典项Ids
     */
    void deleteDictItemByIds(String dictCode, String dictItemIds);
}
