package com.hihonor.hwddmp.sessionservice;

/**
 * 业务方重写回调方法,处理接收数据等事件.
 *
 */
public interface ISessionListener {
    /**
     * session是关闭
     *
     * @param session session 对象.
     */
    void onSessionClosed(Session session);

    /**
     * 消息对端
     *
     * @param session session 对象.
     * @param peerId 对端数据.
     */
    void onMessageReceived(Session session, byte[] peerId);

    /**
     * byte数组
     *
     * @param session session 对象.
     * @param peerId 对端数据.
     */
    void onBytesReceived(Session session, byte[] peerId);

    /**
     * 数据是否存在数据.
     *
     * @param session     session 对象.
     * @param length      数据长度.
     * @return true 成功 false 为失败
     */
    boolean onDataAvailable(Session session, int length);

    /**
     * session是否开启.
     *
     * @param session session 对象.
     * @return int 结果码
     */
    int onSessionOpened(Session session);

    /**
     * 发送数据的结果信息.
     * messageId of sending data, the result of sending data
     *
     * @param session session 对象.
     * @param messageId 消息id.
     * @param result    结果码
     */
    default void onSendMessageResult(Session session, long messageId, int result) {
    }
}
