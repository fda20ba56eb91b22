/*
 * Extension point that re-checks a session for one login source.
 */
package com.talvero.common.security.session;

/** 按登录来源对会话做二次校验的扩展点 */
public interface SessionValidator {

	LoginContext.Source source();

	void validate(LoginSession session);
}
