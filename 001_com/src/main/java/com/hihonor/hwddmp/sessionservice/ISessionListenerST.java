package com.hihonor.hwddmp.sessionservice;

/**
 * 传输通道的监听接口类，使用者可以通过重写定制的方法
 * 实现对于应通道中的事件处理。
 */
public interface ISessionListenerST {
    /**
     * 传输通道开启时触发
     * @param session     传输通道对象
     * @return int 结果码
     */
    int onSessionOpened(SessionST session);

    /**
     * 传输通道的关闭回调
     *
     * @param session 传输通道对象
     */
    void onSessionClosed(SessionST session);

    /**
     * 字节流回调
     * @param session 传输通道对象
     * @param data 字节流
     */
    void onBytesReceived(SessionST session, byte[] data);

    /**
     * 发送字节流结果回调
     * @param session 传输通道对象
     * @param seq 请求序列号
     * @param errorCode 错误码
     */
    void onSendBytesResult(SessionST session, int seq, int errorCode);

    /**
     * 数据字符串的回调。
     *
     * @param session 传输通道对象
     * @param data 传输数据
     */
    void onMessageReceived(SessionST session, byte[] data);

    /**
     * 发送数据字符串结果的回调。
     * @param session 传输通道对象
     * @param seq 请求序列号
     * @param errorCode 错误码
     */
    void onSendMessageResult(SessionST session, int seq, int errorCode);

    /**
     * 指令的回调。
     * @param session 传输通道对象
     * @param data 字节流数据
     */
    void onCommandReceived(SessionST session, byte[] data);

    /**
     * 发送指令结果的回调。
     * @param session 传输通道对象
     * @param seq 请求序列号
     * @param errorCode 错误码
     */
    void onSendCommandResult(SessionST session, int seq, int errorCode);

    /**
     * 音频数据的回调。
     * @param session 传输通道对象
     * @param data 音频数据
     */
    void onAudioReceived(SessionST session, byte[] data);

    /**
     * 发送音频数据的结果的回调。
     * @param session 传输通道对象
     * @param seq 请求序列号
     * @param errorCode 错误码
     */
    void onSendAudioResult(SessionST session, int seq, int errorCode);

    /**
     * 视频数据的回调。
     * @param session 传输通道对象
     * @param data 传输数据
     */
    void onVideoReceived(SessionST session, byte[] data);

    /**
     * 发送视频的结果回调
     * @param session 传输通道对象
     * @param seq 请求序列号
     * @param errorCode 错误码
     */
    void onSendVideoResult(SessionST session, int seq, int errorCode);

    /**
     * 传输通道的建连失败的回调
     * @param session 传输通道对象
     * @param errorCode 错误码
     */
    default void onSessionOpenFailed(SessionST session, int errorCode) {
    }

    /**
     * 发送文件开始的回调。
     * @param session 传输通道对象
     * @param sendFileList 文件列表
     * @param finishList 详细列表
     */
    default void onSendFileStart(SessionST session, String sendFileList, String finishList) {
    }

    /**
     * 发送文件进度的回调。
     * @param session 传输通道对象
     * @param fileSize 文件大小
     * @param progress 发送进度
     */
    default void onSendFileProgress(SessionST session, long fileSize, long progress) {
    }

    /**
     * 发送文件结束回调。
     * @param session 传输通道对象
     * @param errorCode 错误码
     * @param fileName 文件名称
     */
    default void onSendFileFinished(SessionST session, int errorCode, String fileName) {
    }

    /**
     * 接受文件完成的回调。
     * @param session 传输通道对象
     * @param targetDir 文件路径
     */
    default void onReceiveFileFinished(SessionST session, String[] targetDir) {
    }

    /**
     * 传输通道错误回调
     *
     * @param session 传输通道对象
     * @param errorCode 错误码
     */
    void onTransError(SessionST session, int errorCode);

    /**
     * 网络诊断回调
     *
     * @param session 传输通道对象
     * @param errorMsg 错误信息
     */
    void onNetworkDetect(SessionST session, String errorMsg);

    /**
     * 请求对端支持数据的回调。
     *
     * @param session 传输通道对象
     * @param requestSize 请求大小
     * @return boolean 是否可以推送
     */
    boolean onDataAvailable(SessionST session, int requestSize);
}
