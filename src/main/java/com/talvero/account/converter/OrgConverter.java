/*
 * Declares how an Org converts to its edit form and its view object, and how an edit form converts
 * back to the entity.
 */
package com.talvero.account.converter;

import com.talvero.account.model.entity.Org;
import com.talvero.account.model.form.OrgForm;
import com.talvero.account.model.vo.OrgVO;

/**
 * @Description: 组织对象转换器
 */
public interface OrgConverter {

    OrgForm toForm(Org entity);

    OrgVO toVo(Org entity);

    Org toEntity(OrgForm orgForm);
}
