package com.telriren.sdk.liveness

import com.telriren.sdk.liveness.constants.STLivenessStage
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STResult

/**
 * 通报
 */
interface OnLivenessListener {
    /**
     * 通知初始化结果
     * @param result 结果
     */
    fun onInit(result: STResult)

    /**
     * 上传数据包结果
     * @param cmd 接口类型
     * @param data 数据包
     * @param onlineCallback 回调
     */
    fun uploadData(cmd: Int, data: ByteArray, onlineCallback: OnlineCallback)

    /**
     * 更新正脸位置信息
     * @param faceRect 位置信息
     */
    fun onUpdateFaceRect(faceRect: Array<Location>?)

    /**
     * 更新检测到的人脸数量
     * @param faceCount 人脸数量
     */
    fun onUpdateFaceCount(faceCount: Int)

    /**
     * 获取正脸质量
     * @param faceStatus 检测质量状态
     */
    fun onUpdateQualityStatus(faceStatus: Int)

    /**
     * 获取检测阶段
     * @param stage 阶段
     */
    fun onUpdateStage(stage: STLivenessStage)

    /**
     * 获取检测结果
     * @param result
     */
    fun onResult(result: STResult)

    /**
     * 开启服务端流式检测情况下，获取服务端检测结果
     * @param result 结果
     */
    fun onOptionalServerResult(result: STResult)
}
