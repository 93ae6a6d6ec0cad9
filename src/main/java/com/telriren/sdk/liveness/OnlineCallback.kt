package com.telriren.sdk.liveness

/**
 * data may be null, so implementations must handle a missing response.
 */
interface OnlineCallback {
    /**
     * 回调
     * @param data 服务端返回
     */
    fun call(data: ByteArray?)
}
