package com.talvero.common.support.realtime;

import java.util.List;
import java.util.function.BiFunction;

/**
 * 实时推送能力
 *
 */
public interface RealtimePublisher {

    /**
     * 广播实时事件
     *
     * @param channel 频道
     * @param event   事件
     * @param payload 载荷
     */
    void broadcast(String channel, String event, Object payload);

    /**
     * 分批次广播
     *
     * @param target      目标频道
     * @param payload     数据实体
     * @param receiverGen 分批获取接收者 ID 列表的函数
     */
    void sendBatches(String target, Object payload, BiFunction<String, Integer, List<String>> receiverGen);

}
