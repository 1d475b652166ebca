/*
 * Runs a front-camera screen that captures a photo, hands its bytes and a rotated, mirrored bitmap
 * to BeautifyViewModel, and redraws views from the view model's state. User actions and lifecycle
 * events go into viewModel.handleIntent, and changes come back through viewModel.state into
 * renderState, which updates buttons, preview, captured image, scanner animation, advice text and
 * error toasts. onViewCreated must create the view model before anything else sends intents. The
 * binding exists only between onCreateView and onDestroyView, so camera callbacks and state
 * renders check _binding and skip work after the view is gone.
 */
package com.bytedance.pandabeautify

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExtendableBuilder
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.databinding.FragmentBeautifyBinding
import com.bytedance.pandabeautify.mvi.BeautifyIntent
import com.bytedance.pandabeautify.mvi.BeautifyState
import com.bytedance.pandabeautify.mvi.BeautifyViewModel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 拍照识别页
 * 功能：相机预览、拍照、图片上传、AI分析、状态管理(MVI架构)
 */
class BeautifyFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that may run after the view
     * is destroyed read this field instead of binding.
     */
    private var _binding: FragmentBeautifyBinding? = null
    /**
     * Throws when _binding is null, so use it only while the view is known to exist.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: BeautifyViewModel
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null until startCamera's provider future completes, and each camera start replaces it
     * with a new instance.
     */
    private var imageCapture: ImageCapture? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBeautifyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is created first because initializeUI's listeners and handleArguments
        // send intents to it.
        initializeMVI()
        initializeUI()
        initializeSystemComponents()
        handleArguments()
    }

    /**
     * 初始化MVI架构
     */
    private fun initializeMVI() {
        // 创建ViewModel
        val factory = BeautifyViewModel.Factory(requireContext())
        // Scoped to the fragment rather than its view, so the same view model is returned after
        // the view is recreated; its state is collected in the view lifecycle scope, which is
        // cancelled in onDestroyView.
        viewModel = ViewModelProvider(this, factory)[BeautifyViewModel::class.java]

        // 观察状态变化
        viewModel.state
            .onEach { state ->
                renderState(state)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * 初始化UI组件
     */
    private fun initializeUI() {
        val binding = _binding ?: return
        // 返回按钮
        binding.backBtn.setOnClickListener {
            findNavController().popBackStack()
        }

        // 拍照按钮
        binding.captureBtn.setOnClickListener {
            handleCaptureButtonClick()
        }
    }

    /**
     * 初始化系统组件
     */
    private fun initializeSystemComponents() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        startCamera()
    }

    /**
     * 处理导航参数
     */
    private fun handleArguments() {
        // When no "mode" argument is present no SetAnalysisMode intent is sent and the view model
        // keeps its own mode.
        arguments?.getString("mode")?.let { modeStr ->
            val mode = AnalysisMode.fromValue(modeStr)
            viewModel.handleIntent(BeautifyIntent.SetAnalysisMode(mode))
        }
    }

    /**
     * 渲染状态到UI（MVI核心）
     */
    private fun renderState(state: BeautifyState) {
        // 检查Fragment和binding是否还有效
        if (!isAdded || isDetached || _binding == null) {
            // The collector is cancelled with the view, so this only guards a render that comes
            // after onDestroyView has cleared _binding.
            Log.w(TAG, "Fragment is not active or binding is null, skipping state rendering")
            return
        }

        Log.d(TAG, "渲染UI状态: $state")

        // Order matters: renderAnalysisState runs after the basic and camera updates and can
        // navigate away, and renderErrorState runs last.
        renderBasicState(state)
        renderCameraState(state)
        renderAnalysisState(state)
        renderErrorState(state)
    }

    /**
     * 渲染基础状态
     */
    private fun renderBasicState(state: BeautifyState) {
        val binding = _binding ?: return
        // 按钮状态
        binding.captureBtn.text = state.captureButtonText
        binding.captureBtn.isEnabled = state.enableCaptureButton
    }

    /**
     * 渲染相机状态
     */
    private fun renderCameraState(state: BeautifyState) {
        val binding = _binding ?: return
        // Camera states only produce log lines; what is visible is driven by showCameraPreview and
        // capturedImage below.
        when (state.cameraState) {
            is BeautifyState.CameraState.Uninitialized -> {
                // 初始状态
            }
            is BeautifyState.CameraState.Initializing -> {
                Log.d(TAG, "相机正在初始化...")
            }
            is BeautifyState.CameraState.Ready -> {
                Log.d(TAG, "相机已就绪")
            }
            is BeautifyState.CameraState.Capturing -> {
                Log.d(TAG, "正在拍照...")
            }
            is BeautifyState.CameraState.Error -> {
                Log.e(TAG, "相机错误")
            }
        }

        // 相机预览控制
        binding.cameraPreview.visibility = if (state.showCameraPreview) View.VISIBLE else View.INVISIBLE

        // 显示拍摄的图片
        if (state.capturedImage != null) {
            // A captured image is shown on top of the preview; clearing it to null also frees the
            // view's reference to the old bitmap.
            binding.capturedImageView.setImageBitmap(state.capturedImage)
            binding.capturedImageView.visibility = View.VISIBLE
            Log.i(TAG, "📸 显示拍摄的图片，隐藏相机预览")
        } else {
            binding.capturedImageView.visibility = View.INVISIBLE
            binding.capturedImageView.setImageBitmap(null)
            Log.i(TAG, "📹 隐藏拍摄图片，显示相机预览")
        }
    }

    /**
     * 渲染分析状态
     */
    private fun renderAnalysisState(state: BeautifyState) {
        val binding = _binding ?: return
        // 水波纹扫描动画
        if (state.showScannerAnimation) {
            binding.waveScannerView.visibility = View.VISIBLE
            binding.waveScannerView.startAnimation()
        } else {
            binding.waveScannerView.stopAnimation()
            binding.waveScannerView.visibility = View.INVISIBLE
        }

        // 检查是否需要导航到结果页面
        if (state.shouldNavigateToResults) {
            Log.i(TAG, "📊 检测到导航标志，导航到结果页面")
            // The flag is reset right after navigating, which emits a new state with the flag
            // cleared, so a later render does not navigate a second time.
            navigateToAnalysisResult(state)
            // 重置导航标志
            viewModel.handleIntent(BeautifyIntent.ResetNavigationFlag)
        }

        // 分析建议文本
        if (state.analysisAdvice.isNotEmpty()) {
            // Empty advice leaves the earlier text in place instead of clearing it.
            binding.resultText.text = state.analysisAdvice
        }

        // 根据分析状态更新UI
        when (val analysisState = state.analysisState) {
            is BeautifyState.AnalysisState.Uploading -> {
                Log.d(TAG, "正在上传图片...")
            }
            is BeautifyState.AnalysisState.Analyzing -> {
                Log.d(TAG, "正在分析图片...")
            }
            is BeautifyState.AnalysisState.Guiding -> {
                // 播放引导语音时
                Log.d(TAG, "正在播放引导语音...")
                // This runs after the advice assignment above, so during Guiding this fixed prompt
                // replaces any advice text.
                binding.resultText.text = "请听取引导建议后继续..."
            }
            is BeautifyState.AnalysisState.Success -> {
                Log.d(TAG, "分析完成")
            }
            is BeautifyState.AnalysisState.Error -> {
                // 错误状态已在 renderErrorState 中处理
                Log.e(TAG, "分析失败: ${analysisState.message}")
            }
            else -> {
                // 其他状态
            }
        }
    }

    /**
     * 渲染错误状态
     */
    private fun renderErrorState(state: BeautifyState) {
        // A toast appears on every rendered state in which both conditions hold, not only once per
        // error.
        if (state.showError && state.error != null) {
            Toast.makeText(
                requireContext(),
                state.error,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * 处理拍照按钮点击
     */
    private fun handleCaptureButtonClick() {
        // Reads the current state value at click time instead of waiting for the next emission.
        val state = viewModel.state.value

        if (state.isProcessing) {
            // 正在处理中，提示用户
            Toast.makeText(requireContext(), "正在处理中", Toast.LENGTH_SHORT).show()
            return
        }

        // The button has two roles: it captures while the preview shows, and it triggers a retake,
        // which clears the result in the view model and binds the camera again, while a result is
        // shown.
        if (state.showCameraPreview) {
            // 显示相机预览时，执行拍照
            Log.i(TAG, "📸 用户点击拍照，开始妆容检测")
            takePhoto()
        } else {
            // 显示结果时，重拍
            viewModel.handleIntent(BeautifyIntent.RetakePhoto)
            startCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // Lifecycle events are forwarded as intents so the view model can react to them, for
        // example by pausing or resuming its own work.
        viewModel.handleIntent(BeautifyIntent.OnResume)
    }

    override fun onPause() {
        super.onPause()
        viewModel.handleIntent(BeautifyIntent.OnPause)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 清理动画
        _binding?.let { binding ->
            binding.captureBtn.animate().cancel()
            binding.waveScannerView.animate().cancel()
        }

        viewModel.handleIntent(BeautifyIntent.OnDestroy)
        // OnDestroy is sent before the binding is cleared, and _binding is nulled last so earlier
        // steps can still reach the views.
        cameraExecutor.shutdown()
        _binding = null
    }

    // === 核心业务方法 ===

    private fun takePhoto() {
        // While imageCapture is null (camera not yet bound), a click does nothing and no
        // CapturePhoto intent is sent.
        imageCapture?.let { imageCapture ->
            viewModel.handleIntent(BeautifyIntent.CapturePhoto)

            // Callbacks run on the main executor, so the JPEG decode and bitmap transform in
            // processImageProxy also run on the main thread.
            imageCapture.takePicture(
                ContextCompat.getMainExecutor(requireContext()),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        // The buffer is copied before image.close(), because the ImageProxy's
                        // planes must not be used after it is closed.
                        val (imageData, bitmap) = processImageProxy(image)
                        // 上传和分析
                        viewModel.handleIntent(BeautifyIntent.UploadImage(imageData, bitmap))
                        image.close()
                    }

                    override fun onError(exception: ImageCaptureException) {
                        Log.e(TAG, "拍照失败", exception)
                        // A null exception message becomes an empty string so the intent always
                        // carries a non-null text.
                        viewModel.handleIntent(BeautifyIntent.OnCaptureError(exception.message.orEmpty()))

                        // The error can arrive after the user has left the screen; then no toast shows.
                        Toast.makeText(
                            context ?: return,
                            "获取图片失败: ${exception.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }

    /**
     * 处理拍摄的图像，同时获取ByteArray和Bitmap
     */
    private fun processImageProxy(image: ImageProxy): Pair<ByteArray, Bitmap> {
        // With this in-memory capture the encoded JPEG sits in the first plane; the returned bytes
        // keep the sensor orientation, and only the bitmap is rotated and mirrored.
        val buffer = image.planes[0].buffer
        // Sized from remaining(), so the copy covers from the buffer's current position to its
        // limit.
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        // 转换为Bitmap用于显示
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!
        // 应用旋转和镜像变换
        val transformedBitmap = transformBitmap(bitmap, image.imageInfo.rotationDegrees.toFloat())
        return Pair(bytes, transformedBitmap)
    }

    /**
     * 变换Bitmap中的角度（旋转和镜像）
     */
    private fun transformBitmap(bitmap: Bitmap, rotationDegrees: Float): Bitmap {
        // Rotates first, then mirrors horizontally. For example, with 90 degrees a 640x480 frame
        // becomes 480x640 and is then flipped left to right.
        val matrix = Matrix()

        // 先应用旋转角度
        matrix.postRotate(rotationDegrees)

        // 再应用水平镜像
        matrix.postScale(-1f, 1f)

        // createBitmap shifts the transformed bounds back to the origin, so negative coordinates
        // from the rotation and the -1 scale do not crop the result; true turns on bilinear
        // filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun startCamera() {
        // The listener runs on the main executor, so binding and views can be accessed directly
        // inside it.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            // 安全检查：确保binding和fragment状态有效
            val binding = _binding
            // The provider future can complete after the view has been destroyed, for example when
            // the user leaves during startup; then nothing is bound.
            if (binding == null || !isAdded || isDetached) {
                Log.w(TAG, "Fragment not active or binding null, skipping camera start")
                return@addListener
            }

            val previewBuilder = Preview.Builder()
                .also { removeCameraBeauty(it) }

            val preview = previewBuilder.build().also {
                it.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
            }

            // CAPTURE_MODE_MINIMIZE_LATENCY favors capture speed over image quality.
            imageCapture = ImageCapture.Builder()
                .also { removeCameraBeauty(it) }
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

            try {
                // Unbinding first lets a retake call startCamera again without binding a second
                // set of use cases.
                cameraProvider.unbindAll()
                // Bound to the fragment's lifecycle, not the view's, so CameraX stops and starts
                // the camera as the fragment does.
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture
                )

                // 通知ViewModel相机已初始化
                viewModel.handleIntent(BeautifyIntent.InitializeCamera)

            } catch (exc: Exception) {
                // On failure no InitializeCamera intent is sent, so the view model does not
                // receive the camera-ready signal.
                Log.e(TAG, "相机启动失败", exc)
                Toast.makeText(requireContext(), "相机启动失败: ${exc.message}", Toast.LENGTH_SHORT).show()
            }

        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun <T> removeCameraBeauty(builder: ExtendableBuilder<T>) {
        // CONTROL_EXTENDED_SCENE_MODE exists only from API 30 (R); on older devices the builder is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Sets the Camera2 request option on the shared builder, so both preview and capture
            // requests ask for extended scene mode to be disabled.
            Camera2Interop.Extender(builder)
                .setCaptureRequestOption(
                    CaptureRequest.CONTROL_EXTENDED_SCENE_MODE,
                    CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED
                )
        }
    }

    /**
     * 导航到分析结果页面
     */
    private fun navigateToAnalysisResult(state: BeautifyState) {
        try {
            val bundle = Bundle().apply {
                // A null analysisMode puts a null "mode" string into the bundle.
                putString("mode", state.analysisMode?.value)
                putString("audioUrl", state.audioUrl)
                putString("analysisAdvice", state.analysisAdvice)
            }

            // navigate can throw, for example when the current destination has no such action; the
            // catch turns this into a log entry and a toast instead of a crash.
            findNavController().navigate(
                R.id.action_BeautifyFragment_to_AnalysisResultFragment,
                bundle
            )
            Log.i(TAG, "✅ 成功导航到分析结果页面")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 导航到分析结果页面失败", e)
            Toast.makeText(requireContext(), "跳转到结果页面失败", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "BeautifyFragment"
    }
}
