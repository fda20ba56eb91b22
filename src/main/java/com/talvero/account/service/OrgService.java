package com.talvero.account.service;

import com.baomidou.mybatisplus.spring.service.IService;
import com.talvero.account.model.entity.Org;
import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.query.OrgQuery;
import com.talvero.account.model.vo.OrgVO;
import com.talvero.common.model.Option;

import java.util.List;

/**
 * Declares organization operations on the MyBatis-Plus IService base: listing by query, options
 * for everything, for one parent's children or for given values, plus add, update, delete and form
 * loading.
 */
public interface OrgService extends IService<Org> {

	List<OrgVO> getList(OrgQuery query);

	List<Option<String>> getOptions();

	List<Option<String>> getChildren(String parentId);

	List<Option<String>> getSelectedOptions(List<String> values);

	String add(OrgForm form);

	String update(String id, OrgForm form);

	boolean delete(String ids);

	OrgForm getForm(String id);
}
