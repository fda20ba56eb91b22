package com.talvero.common.security.session;

/**
 * 服务端唯一会话事实。
 *
 * @param id 随机会话 ID，也是 Redis session key 后缀
 * @param generation 创建时绑定的用户代际
 * @param principal 快照授权事实
 * @param context 登录和生命周期材料
 * @param refreshDigest 当前刷新凭证摘要
 * @param createdAt 会话登录时间
 * @param expiresAt 过期时间
 */
public record LoginSession(String id,
                           String generation,
                           SessionPrincipal principal,
                           LoginContext context,
                           String refreshDigest,
                           long createdAt,
                           long expiresAt) {
}
