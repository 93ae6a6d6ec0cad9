/*
 * Runs one liveness check screen. It makes sure camera permission is held, fetches a license and a
 * sequence id from the server, copies the detector models out of assets on a background thread,
 * then starts the detector over the finder view's cut-out rectangle. While the detector runs, its
 * callbacks turn face-status and stage updates into hint text, progress and colour changes, and
 * its uploadData requests are relayed to the config and fraud endpoints. The server's decoded
 * reply is handed back through the OnlineCallback. Shared fields tie the steps together: isInput
 * gates camera frames, isFailed stops the fraud upload after a failure, and scene carries the
 * config reply into the fraud upload.
 */
package com.telriren.liveness.cw.st.module

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import com.telriren.liveness.cw.R
import com.telriren.liveness.cw.api.LivenessManager
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.messages.ErrorCodes
import com.telriren.liveness.cw.api.reflect.DebugLog
import com.telriren.liveness.cw.api.reflect.ReflectHelper
import com.telriren.liveness.cw.st.base.BaseLivenessActivity
import com.telriren.liveness.cw.st.http.ApiClient
import com.telriren.liveness.cw.st.thread.PermissionHelper
import com.telriren.liveness.cw.st.thread.ThreadHelper
import com.telriren.liveness.cw.st.widget.finder.childs.DotCircularProgressView
import com.telriren.liveness.cw.utils.ScreenBrightnessHelper
import com.telriren.liveness.cw.widget.statusbar.StatusBarCompat
import com.telriren.sdk.liveness.OnLivenessListener
import com.telriren.sdk.liveness.OnlineCallback
import com.telriren.sdk.liveness.STLiveness
import com.telriren.sdk.liveness.constants.STFaceStatus
import com.telriren.sdk.liveness.constants.STLivenessStage
import com.telriren.sdk.liveness.constants.STResultCode
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig
import com.telriren.sdk.liveness.model.config.ModelsConfig
import org.json.JSONObject

/**
 * 活体检测界面
 */
open class LivenessActivity : BaseLivenessActivity(), PermissionHelper.PermissionCallback, OnLivenessListener {
    companion object {

        /**
         * Starts the screen with an empty intent, so no extras are passed and every setting comes
         * from LivenessManager and TDLiveness.
         */
        fun start(context: Context) {
            val starter = Intent(context, LivenessActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Scene value from the config reply (cmd 1), sent with the fraud upload (cmd 2). It stays
     * empty until a config reply with code 200 arrives.
     */
    private var scene:String=""
    /**
     * Cleared at each license request, filled from the fraud reply's rawData, then passed to
     * reportFraudResult.
     */
    private var FraudResult = ""

    /**
     * A new helper is bound on every onResume and unbound in onDestroy.
     */
    private var mScreenBrightnessHelper: ScreenBrightnessHelper? = null

    /**
     * True only between a successful detector init and the final result or a failed init. While it
     * is false, onPreviewFrame drops camera frames instead of passing them to the base class.
     */
    private var isInput = false
    /**
     * Set to true when the detector first reports the DETECTING status; nothing in this class
     * resets it.
     */
    private var isFoundFace = false
    /**
     * Root view whose background changeColor repaints together with the finder ring and the status
     * bar.
     */
    private var mContainer: View? = null

    /**
     * 计时起点，初始化检测器和开始检测时刷新
     */
    private var timeMillis = System.currentTimeMillis()

    /**
     * 权限请求码
     */
    private val PERMISSION_REQUEST_CODE = 1

    /**
     * 权限辅助类
     */
    private lateinit var mPermissionHelper: PermissionHelper

    /**
     * 检查结果标记
     */
    private var isPermissionChecked = false

    /**
     * 标记本次检测是否失败
     */
    var isFailed = false

    /**
     * Layout the base activity inflates for this screen.
     */
    override fun getContentLayoutResID(): Int = R.layout.td_activity_liveness_color

    /**
     * The base setup runs first, then the finder progress is reset and the permission check
     * starts, which leads on to the license request.
     */
    override fun initView() {
        super.initView()

        mContainer = findViewById<View>(R.id.container)
        mFaceFinderView?.setProgress(0)

        // 请求动态权限
        mPermissionHelper = PermissionHelper(this, this)
        // When permission is already held or not needed, this goes straight to
        // initLivenessDetector; otherwise the request result comes back through
        // onRequestPermissionsResult.
        checkCameraPermission()

    }

    /**
     * Reports user cancellation as 20712 and closes the screen. Any throwable is swallowed, so
     * pressing back can't crash here.
     */
    override fun iconBack() {
        try {
            LivenessManager.getInstance().logError(20712, "User actively cancels detection on the detection page")
            LivenessManager.getInstance().sendError(20712, "User actively cancels detection on the detection page")
            finishActivity()
        } catch (e: Throwable) {
        }
    }

    /**
     * 检查照相机权限
     */
    private fun checkCameraPermission() {
        // Guard so that repeated calls neither re-request permission nor start the detector a
        // second time.
        if (isPermissionChecked) {
            return
        }
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // Below API 23, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 检查版本小于6.0无需检查权限
            initLivenessDetector()
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 判断时候已经允许了权限
            initLivenessDetector()
        } else {
            // The helper later calls onPermissionSuccess or onPermissionFail with this request
            // code.
            mPermissionHelper.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
        }
        // Set even while the request is still pending, so only the permission callbacks can move
        // the flow on.
        isPermissionChecked = true
    }

    /**
     * Ignores other request codes; a grant for the camera request continues with the license
     * request.
     */
    override fun onPermissionSuccess(requestCode: Int) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            DebugLog.log("TD_dashu", "Camera permission granted")
            initLivenessDetector()
        }
    }

    /**
     * A denied camera request is reported as 20710 and the screen closes, since detection can't
     * run without the camera.
     */
    override fun onPermissionFail(requestCode: Int) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            DebugLog.log("TD_dashu", "Camera permission denied")
            LivenessManager.getInstance().logError(20710, "Permission denied")
            LivenessManager.getInstance().sendError(20710, "Permission denied")
            finishActivity()
        }
    }

    /**
     * Grant results are forwarded to the helper, which turns them into the success or fail
     * callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun initLivenessDetector() {
        // The license is sent as a query parameter on the license endpoint. The base comes from
        // ErrorCodes.baseUrl.
        val url =ErrorCodes.baseUrl+"/verification/kyc/sdk/liveness/license/v3?license=" + LivenessManager.getInstance().getLicense()
        // The progress indicator stays up until the detector has been created on the main thread
        // or the request fails.
        showProgress()
        // Clears the previous session's sequence id and fraud result, so neither is sent or
        // reported again. The reply's sequence id is later attached to both uploads.
        LivenessManager.getInstance().setSequenceId("")
        FraudResult = ""
        // Posts the partner code and the package name as form data to the license endpoint.
        ApiClient.postForm(url, TDLiveness.option.partnerCode, packageName, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                DebugLog.log("TD_dashu---", "License init success: $response")
                try {
                    val jsonObject = JSONObject(response)
                    val code = jsonObject.optString("code")
                    // optString turns a numeric 200 into "200", so the check passes whether the
                    // server sends the code as a number or as a string.
                    if ("200" == code) {
                        val sequenceId = jsonObject.optString("sequence_id")
                        // Stored before the emptiness check, so an empty id is what gets stored
                        // and reported with 50003.
                        LivenessManager.getInstance().setSequenceId(sequenceId)
                        val license = jsonObject.optString("license")

                        // A 200 reply without a sequence id is treated as failure 50003, using the
                        // server message or the default text "sequenceId is null".
                        if(TextUtils.isEmpty(sequenceId)){
                            val message = jsonObject.optString("message","sequenceId is null")
                            LivenessManager.getInstance().reportError("50003", message, sequenceId)
                            finishActivity()
                            return
                        }
                        // Copying the model files is disk work, so it runs in the background; the
                        // detector itself is created back on the main thread.
                        ThreadHelper.runInBackground {
                            val detectorConfig = getDetectorConfig(license)
                            ThreadHelper.runOnMain {
                                initDetector(detectorConfig)
                                dismissProgress()
                            }
                        }

                    } else {
                        // Any other code is passed on unchanged, with the message taken from
                        // "message", else "reason_desc", else an empty string.
                        LivenessManager.getInstance().reportError(
                        code,
                        jsonObject.optString("message", jsonObject.optString("reason_desc")),
                        jsonObject.optString("sequence_id")
                        )
                        finishActivity()
                    }
                } catch (e: Throwable) {
                    // JSON parse errors and any other throwable while handling the reply are
                    // reported as 60001.
                    LivenessManager.getInstance().logError(60001, e.message)
                    LivenessManager.getInstance().sendError(60001, e.message)
                    finishActivity()
                    e.printStackTrace()
                }
            }

            override fun onError(errorMsg: String) {
                // Network failures are reported as 60001; the progress indicator is dismissed
                // before the screen closes.
                LivenessManager.getInstance().logError(60001, errorMsg)
                LivenessManager.getInstance().sendError(60001, errorMsg)
                dismissProgress()
                finishActivity()
            }
        })
    }

    /**
     * Copies six model assets into the app cache under models/ and wraps their paths and the
     * license in a DetectorConfig. It runs on a background thread.
     */
    private fun getDetectorConfig(license: String): DetectorConfig {
        val context: Context = baseContext
        // The path ends with a slash, so it can be used as a directory prefix for the copied
        // files.
        val localCachePath = context.cacheDir.absolutePath + "/models/"

        val grayModelPath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_Hunter_LargeFace_Gray_ppl_9.6.4_half_compression_v2_origin.model"
            , localCachePath)

        // 106点位检测模型
        val alignPath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_Align_occlusion_106_1.19.6.model"
            , localCachePath)

        val livenessModelPath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_August_Face_Gray_PPL_2.6.3_half_compression_v2_origin.model"
            , localCachePath)

        // 睁闭眼检测模型
        val eyeStatePath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_eyestate_ppl_3.6.1_half_compression_v2_origin.model"
            , localCachePath)

        // 角度检测模型
        val pageantHeadPosePath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_Headpose_106_ppl_2.3.0_half_compression_v2_origin.model"
            , localCachePath)

        val pagentPath = com.telriren.liveness.cw.utils.FileUtil.copyAssetsToFile(context
            , "KM_Pageant_88id_Fcfp32_ppl_1.0.7_half_compression_v2_origin.model"
            , localCachePath)
        // ModelsConfig takes its arguments by position, so this order decides which model path
        // fills which slot, and it differs from the copy order above.
        val modelConfig = ModelsConfig(grayModelPath, livenessModelPath, alignPath, pageantHeadPosePath, pagentPath, eyeStatePath)
        return DetectorConfig(license, modelConfig)
    }

    /**
     * Resets the timer and creates a fresh detector with this activity as listener; the outcome
     * arrives in onInit.
     */
    private fun initDetector(detectorConfig: DetectorConfig) {
        timeMillis = System.currentTimeMillis()

        // A new STLiveness replaces any previous one.
        mSTLiveness = STLiveness()
        mSTLiveness?.init(baseContext, detectorConfig, this)
    }

    override fun onResume() {
        super.onResume()
        // Binds a new brightness helper to this activity on every resume.
        mScreenBrightnessHelper = ScreenBrightnessHelper().apply {
            bind(this@LivenessActivity)
        }
    }

    override fun onDestroy() {
        // Unbinds before the base class tears the activity down.
        mScreenBrightnessHelper?.unbind()
        super.onDestroy()
    }

    // 按命令类型上传配置数据或反欺诈数据
    override fun uploadData(cmd: Int, data: ByteArray, onlineCallback: OnlineCallback) {
        DebugLog.log("TD_dashu---", "cmdType $cmd")
        // Only cmd 1 (config) and cmd 2 (fraud) are handled; any other value is ignored without a
        // reply to the callback.
        when (cmd) {
            1 -> {
                val url = ErrorCodes.baseUrl+"/verification/kyc/sdk/liveness/config/v3?license=" + LivenessManager.getInstance().getLicense()
                // Sends the detector's bytes as multipart data, with the partner code, the package
                // name and the current sequence id.
                ApiClient.postMultipart(url, TDLiveness.option.partnerCode, packageName, LivenessManager.getInstance().sequenceId, data, object : ApiClient.ApiCallback {
                    override fun onSuccess(response: String) {
                        try {
                            DebugLog.log("TD_dashu---", "config response success: $response")
                            val jsonObject = JSONObject(response)
                            // A reply without a code reads as 0, so it fails with 60003 just like
                            // any other code that isn't 200.
                            val code = jsonObject.optInt("code")
                            val message = jsonObject.optString("message")
                            if (code != 200) {
                                failMessageCallBack(message, 60003)
                                return
                            }
                            // Kept for the later fraud upload.
                            scene = jsonObject.optString("scene")
                            try {
                                // If decoding throws, the error is only printed: the callback
                                // isn't called and the screen stays open.
                                val base64 = jsonObject.optString("secretData")
                                val secretData = Base64.decode(base64, Base64.NO_WRAP)
                                onlineCallback.call(secretData)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: Throwable) {
                            // Parse errors in the config reply are reported as 60003.
                            LivenessManager.getInstance().logError(60003, e.message)
                            LivenessManager.getInstance().sendError(60003, e.message)
                            finishActivity()
                            e.printStackTrace()
                        }
                    }

                    override fun onError(errorMsg: String) {
                        LivenessManager.getInstance().logError(60003, errorMsg)
                        LivenessManager.getInstance().sendError(60003, errorMsg)
                        finishActivity()
                    }
                })
            }
            2 -> {
                // Once errorCodeProcess has flagged a failure, the fraud upload is skipped
                // entirely and the callback is not called.
                if(isFailed){
                    DebugLog.log("TD_dashu---", "failed")
                    return
                }
                val url = ErrorCodes.baseUrl+"/verification/kyc/sdk/liveness/fraud/v3?license="+ LivenessManager.getInstance().getLicense();

                // Sends the scene from the config reply, the value returned by
                // ReflectHelper.fetchSdkValue, the sequence id and the detector's bytes.
                ApiClient.postOptionalFile(url, scene, ReflectHelper.fetchSdkValue(TDLiveness.mContext), LivenessManager.getInstance().sequenceId,  data, object : ApiClient.ApiCallback {
                    override fun onSuccess(response: String) {
                        DebugLog.log("TD_dashu---", "fraud response success: $response")
                        try {
                            val jsonObject = JSONObject(response)
                            FraudResult = jsonObject.optString("rawData")
                            val base64 = jsonObject.optString("secretData")
                            // An empty secretData is only logged; decoding an empty string yields
                            // a zero-length array, which is still passed to the callback.
                            if(base64.isEmpty()){
                                DebugLog.log("TD_dashu---secretData", base64.length.toString())
                            }
                            val defakeBytes = Base64.decode(base64, Base64.NO_WRAP)
                            DebugLog.log("TD_dashu---defakeBytes", defakeBytes.size.toString())
                            // Order matters: the detector gets the reply first, the fraud result
                            // is reported next, and only then is the screen closed.
                            onlineCallback.call(defakeBytes)
                            LivenessManager.getInstance().reportFraudResult(FraudResult)
                            finishActivity()
                        } catch (e: Throwable) {
                            // Any failure while handling the fraud reply is reported as 60002.
                            LivenessManager.getInstance().logError(60002, e.message)
                            LivenessManager.getInstance().sendError(60002, e.message)
                            finishActivity()
                        }
                    }
                    override fun onError(errorMsg: String) {
                        LivenessManager.getInstance().logError(60002, errorMsg)
                        LivenessManager.getInstance().sendError(60002, errorMsg)
                        finishActivity()
                    }
                })
            }
        }
    }

    /**
     * Called once the detector has loaded; a non-OK code goes through the same error mapping as a
     * final result.
     */
    override fun onInit(result: STResult) {
        DebugLog.log("TD_dashu---", "onInit： " + result.code)
        if(result.code == STResultCode.OK){
            isInput = true
            // post defers the work until the finder view has been laid out, so getHollowedOutRect
            // returns real bounds before the detector is told where the face should be.
            mFaceFinderView?.post {
                mSTLiveness?.setTargetRect(mFaceFinderView!!.getHollowedOutRect())

                // The timer restarts right before detection begins.
                timeMillis = System.currentTimeMillis()

                mSTLiveness?.start()
            }
        } else {
            isInput = false
            errorCodeProcess(result)
        }
    }

    /**
     * Frames reach the base class only while detection is active; before init and after the result
     * they are dropped.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (isInput) {
            super.onPreviewFrame(data, camera)
        }
    }

    /**
     * Face rectangles are only logged; nothing is drawn from them.
     */
    override fun onUpdateFaceRect(locations: Array<Location>?) {
        DebugLog.log("TD_dashu---", "onUpdateFaceRect")
    }

    override fun onUpdateQualityStatus(faceStatus: Int) {
        // The posting view is shown only while no face is found.
        mFaceFinderView?.setPostingViewVisibility(if (faceStatus == STFaceStatus.ST_PHASE_STATUS_NOT_FOUND) View.VISIBLE else View.GONE)

        // The first matching status sets the hint. NOT_FOUND shares the out-of-bounds hint with
        // the four position statuses, and any status not listed clears the hint.
        if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OCCLUSION_BROW) {
            changeHint(R.string.face_status_occlusion_brow)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OCCLUSION_EYE) {
            changeHint(R.string.face_status_occlusion_eye)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_EYE_CLOSE) {
            changeHint(R.string.face_status_close_eye)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OCCLUSION_NOSE) {
            changeHint(R.string.face_status_occlusion_nose)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OCCLUSION_MOUTH) {
            changeHint(R.string.face_status_occlusion_mouth)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OCCLUSION_CHEEK) {
            changeHint(R.string.face_status_occlusion_cheek)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_HEADPOSE_ANGLE_FAIL) {
            changeHint(R.string.face_status_angle)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_TOO_BLUR) {
            changeHint(R.string.face_status_blur)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OVER_DARK) {
            changeHint(getString(R.string.face_status_too_dark))
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_OVER_GLARE) {
            changeHint(R.string.face_status_overexposure)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_UP
                || faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_DOWN
                || faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_LEFT
                || faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_RIGHT
                || faceStatus == STFaceStatus.ST_PHASE_STATUS_NOT_FOUND) {
            changeHint(R.string.face_status_out_bound)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_FORWARD) {
            changeHint(R.string.face_status_too_close)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_POSITION_BACKWARD) {
            changeHint(R.string.face_status_too_far)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_MULTIPLE_FACE) {
            changeHint(getString(R.string.face_count_cheek))
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_MOUTH_OPEN) {
            changeHint(R.string.face_status_mouth_open)
        } else if (faceStatus == STFaceStatus.ST_PHASE_STATUS_DETECTING) {
            // DETECTING marks that a face has been found and shows the normal hint.
            isFoundFace = true
            changeHint(R.string.face_status_normal)
        } else {
            changeHint("")
        }

    }

    /**
     * Face counts are ignored; multiple faces are handled through the MULTIPLE_FACE status
     * instead.
     */
    override fun onUpdateFaceCount(faceCount: Int) {}

    /**
     * Action stages show their instruction and move the progress ring. The colour stage switches
     * the UI to white text and plays a transition on its first colour.
     */
    override fun onUpdateStage(stage: STLivenessStage) {
        DebugLog.log("TD_dashu---", "onUpdateStage")
        var stageText = ""
        if (stage is STLivenessStage.BLINK) {
            stageText = getString(R.string.common_blink_description)
            // currentMotion is looked up in motions to set the ring; see changeProgress.
            changeProgress(stage.currentMotion, stage.motions)
        } else if (stage is STLivenessStage.MOUTH) {
            stageText = getString(R.string.common_mouth_description)
            changeProgress(stage.currentMotion, stage.motions)
        } else if (stage is STLivenessStage.NOD) {
            stageText = getString(R.string.common_nod_description)
            changeProgress(stage.currentMotion, stage.motions)
        } else if (stage is STLivenessStage.YAW) {
            stageText = getString(R.string.common_yaw_description)
            changeProgress(stage.currentMotion, stage.motions)
        } else if (stage is STLivenessStage.COLOR) {
            changeColor(Color.WHITE)
            changeHintColor(Color.WHITE)
            changeStageColor(Color.WHITE)

            // Index 0 starts the colour sequence: the ring is filled, the stage text slides in
            // from the right, and the end-of-motion text slides out to the left.
            if (stage.index == 0) {
                mFaceFinderView!!.setProgress(100)
                stageText = getString(R.string.face_status_normal)

                // Starts one view width to the right and slides back to its place over 500 ms.
                val animator = TranslateAnimation(mTxtStage!!.width.toFloat(), 0f, 0f, 0f)
                animator.duration = 500
                mTxtStage?.startAnimation(animator)

                // 显示结束文案
                val stageLayer = findViewById<TextView>(R.id.stageLayer)
                stageLayer.setText(R.string.face_status_motion_end)
                // Slides the layer left by its own width over 500 ms. The listener shows it while
                // it moves and hides it afterwards.
                val animatorEnd = TranslateAnimation(0f, -stageLayer.getWidth().toFloat(), 0f, 0f)
                animatorEnd.duration = 500
                stageLayer.startAnimation(animatorEnd)
                animatorEnd.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        stageLayer.setVisibility(View.VISIBLE)
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        stageLayer.setVisibility(View.INVISIBLE)
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })

                // The stage's colour replaces the white set above, once the transition has
                // started.
                changeColor(stage.currentColor)
                changeHint(R.string.face_status_normal)
            } else {
                // Later colour indices only change the colour; stageText stays empty, so the stage
                // line is cleared.
                changeColor(stage.currentColor)
            }
        }

        // Runs for every stage; stage types not matched above also clear the stage text.
        changeStage(stageText)
    }

    /**
     * Stops frame input, switches to black text on white, fills the ring and shows the verifying
     * state when its animation ends. The result code is then checked.
     */
    override fun onResult(stResult: STResult) {
        DebugLog.log("TD_dashu---", "onResult：$stResult")
        changeHintColor(Color.BLACK)
        changeStageColor(Color.BLACK)
        changeColor(Color.WHITE)
        isInput = false

        mFaceFinderView!!.setProgress(100, object : DotCircularProgressView.OnProgressAnimatorListener {
            override fun onAnimatorEnd() {
                mFaceFinderView!!.verifying()
            }
        })

        errorCodeProcess(stResult)
    }

    /**
     * 错误码转换和处理
     */
    private fun errorCodeProcess(stResult: STResult) {
        // OK results are ignored here; on OK the screen closes later, after the fraud reply or
        // onOptionalServerResult.
        if (stResult.code != STResultCode.OK) {
            val resultCode: Int
            // Set before reporting, so a cmd 2 upload that comes later is skipped.
            isFailed = true
            // All seven timeouts map to 20703 and TRACKING_LOST maps to 20713. Any other code is
            // offset by 20100, so a code of 7 becomes 20107.
            if (stResult.code == STResultCode.READY_TIME_OUT
                    || stResult.code == STResultCode.SILENT_TIME_OUT
                    || stResult.code == STResultCode.LIVE_COLOR_TIME_OUT
                    || stResult.code == STResultCode.LIVE_MOUTH_TIMEOUT
                    || stResult.code == STResultCode.LIVE_NOD_TIMEOUT
                    || stResult.code == STResultCode.LIVE_BLINK_TIMEOUT
                    || stResult.code == STResultCode.LIVE_YAW_TIMEOUT
            ) {
                resultCode = 20703
            } else if (stResult.code == STResultCode.TRACKING_LOST) {
                resultCode = 20713
            } else {
                resultCode = 20100 + stResult.code
            }

            // 回调用户错误
            failMessageCallBack(stResult.message, resultCode)

            finishActivity()

            return
        }
    }

    /**
     * Closes the screen whatever the result says; the result itself is only logged.
     */
    override fun onOptionalServerResult(stResult: STResult) {
        DebugLog.log("TD_dashu---", "onOptionalServerResult: $stResult")
        finishActivity()
    }

    /**
     * 错误回调用户
     *
     * @param msg  错误信息
     * @param code 错误码
     */
    private fun failMessageCallBack(msg: String?, code: Int) {
        DebugLog.log("TD_dashu---", "failMessageCallBack：$code")
        LivenessManager.getInstance().logError(code, msg)
        LivenessManager.getInstance().sendError(code, msg)
        finishActivity()
    }

    /**
     * 初始化错误
     *
     * @param stResult {@link STResult}
     */
    private fun initFailure(stResult: STResult) {
        DebugLog.log("TD_dashu---", "initFailure")
        onOptionalServerResult(stResult)
    }

    /**
     * 启动结果界面
     *
     * @param result Result
     */
    private fun startResultActivity(result: ResultActivity.Result) {
        DebugLog.log("TD_dashu---", "startResultActivity: $result")
        ResultActivity.start(this, result)
        finish()
    }

    /**
     * 修改进度
     *
     */
    private fun changeProgress(stage: Int, motions: IntArray) {
        DebugLog.log("TD_dashu---", "changeProgress")
        // An empty list is skipped, which also keeps the division below from dividing by zero.
        if (motions.size != 0) {
            val pos = motions.indexOf(stage)
            if (pos > 0) {
                mFaceFinderView?.setProgress(pos * 100 / motions.size)
            }
        }
    }

    /**
     * 修改框框颜色
     *
     * @param color 待修改的颜色
     */
    private fun changeColor(@ColorInt color: Int) {
        mFaceFinderView?.changeColor(color)

        StatusBarCompat.setStatusBarColor(this, color)

        mContainer?.setBackgroundColor(color)
    }

    /**
     * Runs the default back handling, then iconBack reports the cancellation as 20712.
     */
    override fun onBackPressed() {
        super.onBackPressed();
        iconBack();
    }

    /**
     * Posts finish to the main thread, so the network and detector callbacks can call this from
     * any thread.
     */
    private fun finishActivity(){
        ThreadHelper.runOnMain {
            finish()
        }
    }
}
