package com.bytedance.asr

/**
 * 描述 [AsrClientListener]: 定义识别请求的的响应回调、错误回调以及连接状态的回调
 */
interface AsrClientListener {
    /**
     * 请求成功回调
     *
     * @param response 请求返回的识别内容
     */
    fun onResult(response: AsrResponse)

    /**
     * <p>请求错误回调
     *
     * @param throwable 异常原因
     */
    fun onError(throwable: Throwable)

    /** 连接已连接 */
    fun onConnected()

    /** 连接已关闭 */
    fun onClosed(code: Int, reason: String)
}
