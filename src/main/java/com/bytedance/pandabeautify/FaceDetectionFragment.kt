/*
 * Runs a front-camera face-positioning screen that photographs the user and sends each photo to a
 * face-detection service until a quality checker reports that enough frames have passed. Once the
 * camera is bound, AutoCaptureManager is started and given captureAndAnalyze as its capture
 * callback. Each capture saves a JPEG to the cache, reads its bytes, and calls
 * FaceQualityApi.detectFace in lifecycleScope. The result goes through FaceQualityChecker, whose
 * messages and counts update the status, guidance and counter texts and choose an audio cue. On
 * completion the screen waits 1.5 seconds, stops auto capture and navigates to the beautify screen
 * with the analysis mode.
 */
package com.bytedance.pandabeautify

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.FaceDetectionResult
import com.bytedance.pandabeautify.databinding.FragmentFaceDetectionBinding
import com.bytedance.pandabeautify.network.FaceQualityApi
import com.bytedance.pandabeautify.utils.AudioManager
import com.bytedance.pandabeautify.utils.AutoCaptureManager
import com.bytedance.pandabeautify.utils.FaceQualityCheckResult
import com.bytedance.pandabeautify.utils.FaceQualityChecker
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 人脸检测页面
 * 自动检测人脸位置，引导用户调整最佳拍摄位置
 */
class FaceDetectionFragment : Fragment() {

    /**
     * The binding is non-null only between onCreateView and onDestroyView. Asynchronous callbacks
     * test _binding, because the binding getter throws once it is null.
     */
    private var _binding: FragmentFaceDetectionBinding? = null
    private val binding get() = _binding!!

    /**
     * Created in initializeComponents and shut down in onDestroyView.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null until the camera provider listener builds it. captureAndAnalyze returns early
     * while it is null, so captures requested before the camera is bound do nothing.
     */
    private var imageCapture: ImageCapture? = null

    // API和工具
    private lateinit var faceQualityApi: FaceQualityApi
    private lateinit var faceQualityChecker: FaceQualityChecker
    /**
     * Receives lifecycleScope and captureAndAnalyze. It is started after camera binding and
     * stopped in navigateToBeautify and onDestroyView.
     */
    private lateinit var autoCaptureManager: AutoCaptureManager

    // 分析模式
    private var analysisMode: AnalysisMode = AnalysisMode.SKIN

    companion object {
        private const val TAG = "FaceDetectionFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFaceDetectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: startCamera's listener calls startAutoCapture, which needs
        // autoCaptureManager to exist already. Arguments are read first so analysisMode is set
        // before any capture.
        initializeComponents()
        handleArguments()
        setupUIListeners()
        startCamera()

        // 播放启动提示音
        AudioManager.getInstance().playBuiltInAudio(
            requireContext(),
            AudioManager.AudioType.FACE_DETECTION_START
        )
    }

    /**
     * 初始化组件
     */
    private fun initializeComponents() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        faceQualityApi = FaceQualityApi()
        faceQualityChecker = FaceQualityChecker()
        autoCaptureManager = AutoCaptureManager(
            scope = lifecycleScope,
            onCapture = { captureAndAnalyze() }
        )
    }

    /**
     * 处理传入参数
     */
    private fun handleArguments() {
        // If there are no arguments or no "mode" key, the default SKIN mode stays.
        arguments?.getString("mode")?.let { modeValue ->
            analysisMode = AnalysisMode.fromValue(modeValue)
        }
    }

    /**
     * 设置UI监听
     */
    private fun setupUIListeners() {
        // 返回按钮
        binding.backBtn.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    /**
     * 启动相机
     */
    @androidx.annotation.OptIn(ExperimentalCamera2Interop::class)
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor, so it can touch views and bind to the lifecycle
        // directly.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
                }

                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .apply {
                        Camera2Interop.Extender(this)
                    }
                    .build()

                val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                // Clears use cases bound earlier on the process-wide provider, so returning to
                // this screen does not stack bindings.
                cameraProvider.unbindAll()

                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )

                // 启动自动拍摄
                startAutoCapture()

            } catch (e: Exception) {
                // A failure here only logs and shows a toast. startAutoCapture is never reached,
                // so no analysis runs.
                Log.e(TAG, "启动相机失败", e)
                Toast.makeText(requireContext(), "启动相机失败", Toast.LENGTH_SHORT).show()
            }

        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * 启动自动拍摄
     */
    private fun startAutoCapture() {
        autoCaptureManager.start()
        updateStatusText("正在检测人脸位置...")
    }

    /**
     * 拍照并检测人脸
     */
    private fun captureAndAnalyze() {
        // The local copy shadows the mutable property, so the call below uses a stable non-null
        // value.
        val imageCapture = imageCapture ?: return

        // 创建临时文件
        val photoFile = requireContext().cacheDir.resolve("temp_face_detection.jpg")

        // Every capture writes to the same cache file, overwriting the previous photo.
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .build()

        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // If the saved URI is absent, it falls back to the same cache path that was
                    // passed in the output options.
                    val imageFile = output.savedUri?.path?.let { File(it) }
                        ?: requireContext().cacheDir.resolve("temp_face_detection.jpg")
                    try {
                        // 读取图片bytes
                        val imageBytes = imageFile.readBytes()

                        // 调用人脸检测API
                        lifecycleScope.launch {
                            try {
                                // The request suspends inside lifecycleScope. The result may be
                                // null, and the nullable value is passed to the checker unchanged.
                                val result = faceQualityApi.detectFace(imageBytes)

                                // 检查Fragment仍然活跃
                                if (isAdded && _binding != null) {
                                    handleDetectionResult(result)
                                }

                            } catch (e: Exception) {
                                Log.e(TAG, "人脸检测失败", e)

                                // 错误处理
                                if (isAdded && _binding != null) {
                                    handleDetectionError(e.message ?: "检测失败")
                                }
                            }
                        }

                    } catch (e: Exception) {
                        Log.e(TAG, "读取图片失败", e)
                        // This path calls handleDetectionError directly, which runs its own
                        // binding check.
                        handleDetectionError("读取图片失败")
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "拍照失败", exception)
                    handleDetectionError("拍照失败")
                }
            }
        )
    }

    /**
     * 处理检测结果
     */
    private fun handleDetectionResult(result: FaceDetectionResult?) {
        if (_binding == null || !isAdded) return

        // The checker supplies the status and guidance messages, the success and required counts,
        // and the isPassed and isComplete flags used below.
        val checkResult = faceQualityChecker.checkFaceQuality(result)

        // 更新UI显示
        updateStatusText(checkResult.statusMessage)
        updateGuidanceText(checkResult.guidanceMessage)
        updateSuccessCounter(checkResult.successCount, checkResult.requiredCount)

        // 声音引导
        playAudioFeedback(checkResult)

        // The 1500 ms wait leaves the success message on screen. The view is checked again
        // afterwards, because it may have been destroyed during the delay.
        if (checkResult.isComplete) {
            // 连续张数达到目标，检测成功
            lifecycleScope.launch {
                delay(1500) // 延迟1.5秒显示成功提示
                if (_binding != null && isAdded) {
                    navigateToBeautify()
                }
            }
        }
    }

    /**
     * 处理检测错误
     */
    private fun handleDetectionError(error: String) {
        // Errors that arrive after the view is destroyed are ignored entirely, including the log
        // line.
        if (_binding == null || !isAdded) return

        updateStatusText("检测失败")
        updateGuidanceText(error)

        Log.e(TAG, "检测错误: $error")
    }

    /**
     * 更新指引文本
     */
    private fun updateGuidanceText(text: String) {
        if (_binding != null) {
            binding.guidanceText.text = text
        }
    }

    /**
     * 更新成功计数器
     */
    private fun updateSuccessCounter(current: Int, total: Int) {
        if (_binding != null) {
            // For example, current 2 and total 3 display as "2/3".
            binding.successCounter.text = "$current/$total"
        }
    }

    /**
     * 播放音频反馈
     */
    private fun playAudioFeedback(checkResult: FaceQualityCheckResult) {
        // isComplete is tested before isPassed, so the final passing frame plays the success sound
        // instead of staying silent.
        val audioType = when {
            checkResult.isComplete -> {
                // 完成：播放成功音
                AudioManager.AudioType.FACE_DETECTION_SUCCESS
            }
            // This return exits playAudioFeedback without playing anything.
            checkResult.isPassed -> {
                // 通过时静默
                return
            }
            else -> {
                // 未通过：根据具体原因播放不同音频
                when {
                    // 位置偏移
                    checkResult.statusMessage.contains("位置偏移") -> {
                        // Failure reasons are told apart only by substrings of the checker's
                        // messages, so changing those texts in the checker changes which sound
                        // plays.
                        AudioManager.AudioType.FACE_NOT_CENTERED
                    }
                    // 距离不对：根据引导消息判断是太近还是太远
                    checkResult.statusMessage.contains("距离") -> {
                        // Guidance containing "靠近" (move closer) means the face is too far away.
                        // Any other distance guidance is treated as too close.
                        if (checkResult.guidanceMessage.contains("靠近")) {
                            AudioManager.AudioType.FACE_TOO_FAR  // 太远
                        } else {
                            AudioManager.AudioType.FACE_TOO_CLOSE  // 太近
                        }
                    }
                    // 其他质量问题
                    else -> {
                        // Any failure whose status mentions neither position offset nor distance
                        // gets the generic adjust prompt.
                        AudioManager.AudioType.FACE_POSITION_ADJUST
                    }
                }
            }
        }

        AudioManager.getInstance().playBuiltInAudio(requireContext(), audioType)
    }

    /**
     * 跳转到美颜编辑页面
     */
    private fun navigateToBeautify() {
        // 停止自动拍摄
        autoCaptureManager.stop()

        // 传递分析模式参数
        val bundle = Bundle().apply {
            // The mode is passed on under the same "mode" key that handleArguments reads.
            putString("mode", analysisMode.value)
        }

        findNavController().navigate(
            R.id.action_FaceDetectionFragment_to_BeautifyFragment,
            bundle
        )
    }

    /**
     * 更新状态文本
     */
    private fun updateStatusText(text: String) {
        if (_binding != null) {
            binding.statusText.text = text
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 停止自动拍摄
        if (::autoCaptureManager.isInitialized) {
            autoCaptureManager.stop()
        }

        // 关闭摄像头线程
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }

        // _binding is cleared last, so any capture or network callback arriving later sees null
        // and skips its UI updates.
        _binding = null
    }
}
