/*
 * Shows the outcome of an analysis on screen and handles voice interaction on top of it.
 * Navigation arguments, the advice text parsed into title and content rows, and the cached
 * captured image go into an MVI ViewModel, and an initial audio clip plays when a URL is given.
 * User input (back, retake, press-and-hold voice button, tapping the ASR area) is sent to the
 * ViewModel as intents, and each state it emits is drawn into the view binding by renderState and
 * its helpers. The ViewModel must exist before listeners or arguments use it, and the binding is
 * only valid between onCreateView and onDestroyView, so render paths check _binding first.
 */
package com.bytedance.pandabeautify

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem
import com.bytedance.pandabeautify.databinding.FragmentAnalysisResultBinding
import com.bytedance.pandabeautify.mvi.AnalysisResultIntent
import com.bytedance.pandabeautify.mvi.AnalysisResultState
import com.bytedance.pandabeautify.mvi.AnalysisResultViewModel
import com.bytedance.pandabeautify.utils.AnalysisResultAdapter
import com.bytedance.pandabeautify.utils.AudioPlayer
import com.bytedance.pandabeautify.utils.ImageCache
import com.bytedance.pandabeautify.utils.UrlUtils
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject

class AnalysisResultFragment : Fragment() {
    
    companion object {
        private const val TAG = "AnalysisResultFragment"
    }
    
    private var _binding: FragmentAnalysisResultBinding? = null
    /**
     * Throws if read while _binding is null, before onCreateView or after onDestroyView; code that
     * may run later, such as posted runnables, reads _binding with a safe call instead.
     */
    private val binding get() = _binding!!
    
    // MVI ViewModel
    private lateinit var viewModel: AnalysisResultViewModel
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentAnalysisResultBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: initializeMVI assigns the lateinit viewModel that the listeners in
        // setupUI and the initializeData call in handleArguments depend on; reversing it would
        // throw UninitializedPropertyAccessException.
        super.onViewCreated(view, savedInstanceState)
        
        // Initialize MVI ViewModel
        initializeMVI()
        
        // Setup UI
        setupUI()
        
        // Handle arguments from navigation
        handleArguments()
    }
    
    override fun onResume() {
        super.onResume()
        // Notify ViewModel that Fragment is resumed
        viewModel.handleIntent(AnalysisResultIntent.OnResume)
    }
    
    override fun onPause() {
        super.onPause()
        // Notify ViewModel that Fragment is paused
        viewModel.handleIntent(AnalysisResultIntent.OnPause)
    }
    
    /**
     * 初始化MVI组件
     */
    private fun initializeMVI() {
        val factory = AnalysisResultViewModel.Factory(requireContext())
        // Scoped to this fragment, so the same ViewModel comes back after a configuration change.
        // Its state is collected in the view lifecycle scope, so collection ends with the view,
        // and each new view starts a fresh collector here.
        viewModel = ViewModelProvider(this, factory).get(AnalysisResultViewModel::class.java)
        
        // 观察状态变化
        viewModel.state.onEach { state ->
            renderState(state)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
    
    private fun setupUI() {
        // Setup RecyclerView
        binding.analysisResultRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        // Setup button listeners
        binding.resultBackBtn.setOnClickListener {
            Log.i(TAG, "🔙 点击返回按钮，返回上一页")
            // The intent is sent before navigating so the ViewModel can react while this fragment
            // is still on the back stack.
            viewModel.handleIntent(AnalysisResultIntent.OnBackPressed)
            findNavController().popBackStack()
        }
        
        binding.resultCaptureBtn.setOnClickListener {
            Log.i(TAG, "🔄 点击再次分析按钮，返回BeautifyFragment")
            // Retake navigates exactly like back, a single pop; only the intent sent to the
            // ViewModel differs.
            viewModel.handleIntent(AnalysisResultIntent.OnRetakePhoto)
            findNavController().popBackStack()
        }
        
        // Setup voice interaction button press/release listener
        binding.voiceInteractionLayout.setOnTouchListener { _, event ->
            handleVoiceInteractionButtonTouch(event)
        }
        
        // Setup ASR result scroll view click listener
        binding.asrResultScrollView.setOnClickListener {
            viewModel.handleIntent(AnalysisResultIntent.ClearError)
        }
    }
    
    /**
     * 处理语音交互按钮触摸事件
     */
    private fun handleVoiceInteractionButtonTouch(event: android.view.MotionEvent): Boolean {
        // Read before the release intent is handled, so the voice-exit check below uses the state
        // as it was when the finger went down or up, not any state the release produces.
        val currentState = viewModel.state.value
        return when (event.action) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // 按下：开始录音
                Log.i(TAG, "🎤 按下录音按钮，开始录音")
                viewModel.handleIntent(AnalysisResultIntent.PressToStartRecording)
                // Returning true for ACTION_DOWN is what makes the view keep receiving the later
                // UP or CANCEL events for this gesture.
                true
            }
            // CANCEL is handled like UP so recording still stops when a parent takes over the
            // gesture; other actions such as MOVE return false.
            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                // 松开：停止录音
                Log.i(TAG, "🎤 松开录音按钮，停止录音")
                viewModel.handleIntent(AnalysisResultIntent.ReleaseToStopRecording)
                
                // 检查是否需要退出语音模式
                if (currentState.isVoiceExitMode) {
                    Log.i(TAG, "🚪 退出语音模式")
                    viewModel.handleIntent(AnalysisResultIntent.ExitVoiceMode)
                }
                true
            }
            else -> false
        }
    }
    
    /**
     * 处理Fragment参数
     */
    private fun handleArguments() {
        // With no arguments bundle the run branch below initializes defaults and never plays
        // audio.
        arguments?.let { args ->
            // 获取并设置模式
            val modeString = args.getString("mode")
            // A missing mode argument falls back to SKIN.
            val mode = modeString?.let { AnalysisMode.fromValue(it) } ?: AnalysisMode.SKIN
            Log.d(TAG, "接收到分析模式: $mode")
            
            // 获取audio URL和分析建议
            val audioUrl = args.getString("audioUrl")
            // A missing advice argument becomes an empty string, which parseAnalysisResults turns
            // into a single empty Content row.
            val analysisAdvice = args.getString("analysisAdvice") ?: ""
            Log.d(TAG, "接收到音频URL: $audioUrl")
            Log.d(TAG, "接收到分析建议: $analysisAdvice")
            
            // 解析分析结果
            val analysisResults = parseAnalysisResults(analysisAdvice)
            
            // 获取缓存的图片
            val capturedImage = getCachedImage()
            
            // 初始化ViewModel数据
            viewModel.initializeData(
                analysisMode = mode,
                analysisResults = analysisResults,
                capturedImage = capturedImage,
                audioUrl = audioUrl,
                analysisAdvice = analysisAdvice
            )
            
            // 播放初始分析音频（如果有）
            if (audioUrl != null) {
                // Playback starts only when an audio URL was passed; the URL is relative and is
                // completed against the host first.
                playInitialAnalysisAudio(audioUrl)
            }
        } ?: run {
            Log.d(TAG, "未接收到参数，使用默认分析模式")
            // 使用默认值初始化
            val analysisResults = emptyList<AnalysisResultItem>()
            val capturedImage = getCachedImage()
            // With an empty result list renderAnalysisResults never sets an adapter, so the list
            // stays blank.
            viewModel.initializeData(
                analysisMode = AnalysisMode.SKIN,
                analysisResults = analysisResults,
                capturedImage = capturedImage,
                audioUrl = null,
                analysisAdvice = ""
            )
        }
    }
    
    /**
     * 解析分析结果
     */
    private fun parseAnalysisResults(analysisAdvice: String): List<AnalysisResultItem> {
        // Any "{" in the text selects the JSON path. Each top-level key gives a Title followed by
        // a Content holding its value, in key iteration order; for example {"Skin":"Dry"} yields
        // [Title("Skin"), Content("Dry")].
        val results = mutableListOf<AnalysisResultItem>()
        
        // 检查是否是JSON格式
        if (analysisAdvice.contains("{")) {
            try {
                val jsonObject = JSONObject(analysisAdvice)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // If a value read fails partway, rows added for earlier keys stay in the list
                    // and the plain-text rows from the catch block follow them.
                    val content = jsonObject.getString(key)
                    results.add(AnalysisResultItem.Title(key))
                    results.add(AnalysisResultItem.Content(content))
                }
            } catch (e: Exception) {
                // Also reached when the text contains "{" but is not a JSON object; the whole text
                // is then split into lines.
                Log.e(TAG, "解析JSON格式分析建议失败", e)
                // If JSON parsing fails, treat as plain text
                results.addAll(analysisAdvice.split("\n").map { AnalysisResultItem.Content(it) })
            }
        } else {
            // Handle plain text format
            results.addAll(analysisAdvice.split("\n").map { AnalysisResultItem.Content(it) })
        }
        
        // Plain text gives one Content per line with blank lines kept, so "a\n\nb" yields three
        // rows, the middle one empty.
        return results
    }
    
    /**
     * 获取缓存的图片
     */
    private fun getCachedImage(): Bitmap? {
        // Returns null when nothing is cached, which renderCapturedImage shows as the placeholder
        // drawable.
        return if (ImageCache.hasAnalysisImage()) {
            ImageCache.getCachedAnalysisImage()
        } else {
            null
        }
    }
    
    /**
     * 播放初始分析结果音频
     */
    private fun playInitialAnalysisAudio(audioUrl: String) {
        Log.i(TAG, "🎵 播放初始分析结果音频: $audioUrl")
        // If the complete URL cannot be built, nothing plays and nothing is logged; playback goes
        // through the shared AudioPlayer instance.
        val completeAudioUrl = UrlUtils.buildCompleteUrl(MainActivity.HOST, audioUrl)
        if (completeAudioUrl != null) {
            AudioPlayer.getInstance().playAudio(requireContext(), completeAudioUrl)
        }
    }
    
    /**
     * 渲染UI状态
     */
    private fun renderState(state: AnalysisResultState) {
        // 确保Fragment处于活动状态
        if (!isAdded || isDetached || _binding == null) {
            // The state flow can emit when the fragment is detached or its view is gone; touching
            // binding then would throw.
            Log.w(TAG, "Fragment is not active or binding is null, skipping state rendering")
            return
        }
        
        Log.d(TAG, "渲染UI状态: 语音状态=${state.voiceInteractionState}")
        
        // 更新标题
        renderTitle(state)
        
        // 更新分析结果
        renderAnalysisResults(state)
        
        // 更新拍摄的图片
        renderCapturedImage(state)
        
        // 更新语音状态
        renderVoiceInteractionState(state)
        
        // 更新ASR结果
        renderAsrResults(state)
        
        // 更新错误状态
        renderErrorState(state)
    }
    
    /**
     * 渲染标题
     */
    private fun renderTitle(state: AnalysisResultState) {
        // Every emission redraws all parts of the screen from the full state, not only the fields
        // that changed.
        binding.analysisResultTitle.text = state.titleText
        Log.d(TAG, "更新页面标题: ${state.titleText}")
    }
    
    /**
     * 渲染分析结果
     */
    private fun renderAnalysisResults(state: AnalysisResultState) {
        if (state.analysisResults.isNotEmpty()) {
            // A new adapter replaces the old one on each emission with results; an empty list
            // leaves the previously set adapter in place.
            val adapter = AnalysisResultAdapter(state.analysisResults)
            binding.analysisResultRecyclerView.adapter = adapter
            Log.d(TAG, "显示分析结果，数量: ${state.analysisResults.size}")
        }
    }
    
    /**
     * 渲染拍摄的图片
     */
    private fun renderCapturedImage(state: AnalysisResultState) {
        state.capturedImage?.let { image ->
            binding.capturedImageViewSmall.setImageBitmap(image)
            Log.d(TAG, "显示拍摄的图片: ${image.width}x${image.height}")
        } ?: run {
            // 显示placeholder
            binding.capturedImageViewSmall.setImageResource(R.drawable.guide_bg)
            Log.d(TAG, "显示placeholder图片")
        }
    }
    
    /**
     * 渲染语音交互状态
     */
    private fun renderVoiceInteractionState(state: AnalysisResultState) {
        // 更新按钮背景
        binding.voiceInteractionLayout.setBackgroundResource(state.voiceInteractionButtonIcon)
        
        // 更新按钮启用状态
        binding.voiceInteractionLayout.isEnabled = state.isVoiceInteractionButtonEnabled
        
        // 更新状态指示器
        if (state.shouldShowVoiceStatus()) {
            // 更新文本为当前语音状态
            binding.voiceStatusIndicator.text = state.voiceStatusText
            // 隐藏状态指示器
            binding.voiceStatusIndicator.visibility = View.GONE
            Log.d(TAG, "显示语音状态指示器: ${state.voiceStatusText}")
        } else {
            binding.voiceStatusIndicator.visibility = View.GONE
            Log.d(TAG, "隐藏语音状态指示器")
        }
        
        // 处理loading状态
        renderLoadingState(state)
    }
    
    /**
     * 渲染ASR结果
     */
    private fun renderAsrResults(state: AnalysisResultState) {
        // ASR结果区域始终隐藏
        binding.asrResultScrollView.visibility = View.GONE
        
        // 只更新ASR文本内容，但不控制显示状态
        if (state.shouldShowAsrResult()) {
            // The text is updated even though the scroll view stays hidden.
            binding.asrResultText.text = state.asrText
            Log.d(TAG, "显示ASR结果: '${state.asrText}' (长度: ${state.asrText.length})")
            
            // 自动滚动到底部
            binding.asrResultScrollView.post {
                // post defers the scroll until the new text has been laid out; the safe call
                // covers the view being destroyed before the runnable runs.
                _binding?.asrResultScrollView?.fullScroll(View.FOCUS_DOWN)
            }
        } else {
            // 显示占位文本
            binding.asrResultText.text = "语音识别结果将显示在这里..."
            Log.d(TAG, "显示ASR占位文本")
        }
    }
    
    /**
     * 渲染错误状态
     */
    private fun renderErrorState(state: AnalysisResultState) {
        // Errors are only logged; no error UI is shown here.
        state.errorMessage?.let { error ->
            Log.e(TAG, "显示错误信息: $error")
        }
    }
    
    /**
     * 处理loading状态
     */
    private fun renderLoadingState(state: AnalysisResultState) {
        if (state.isLoading) {
            Log.d(TAG, "显示loading状态")
            // The overlay follows isLoading on every render, always with this fixed message.
            showLoadingDialog("正在处理语音请求...")
        } else {
            Log.d(TAG, "隐藏loading状态")
            hideLoadingDialog()
        }
    }
    
    /**
     * 显示loading对话框
     */
    private fun showLoadingDialog(message: String = "正在处理...") {
        // Repeats the renderState guard because these helpers are also called from onDestroyView,
        // outside the rendering path.
        if (!isAdded || isDetached || _binding == null) {
            Log.w(TAG, "Fragment不活跃，跳过显示loading")
            return
        }
        
        // 使用页面内的loading视图
        binding.loadingText.text = message
        binding.loadingOverlay.visibility = View.VISIBLE
        Log.d(TAG, "显示loading对话框: $message")
    }
    
    /**
     * 隐藏loading对话框
     */
    private fun hideLoadingDialog() {
        if (!isAdded || isDetached || _binding == null) {
            Log.w(TAG, "Fragment不活跃，跳过隐藏loading")
            return
        }
        
        // 隐藏页面内的loading视图
        binding.loadingOverlay.visibility = View.GONE
        Log.d(TAG, "隐藏loading对话框")
    }
    
    override fun onDestroyView() {
        // hideLoadingDialog runs before _binding is cleared so it can still reach the overlay.
        super.onDestroyView()
        
        // 清理loading对话框
        hideLoadingDialog()
        
        // 通知ViewModel清理资源
        viewModel.handleIntent(AnalysisResultIntent.OnDestroy)
        
        // Cleared last so later state emissions and posted runnables find no binding and skip
        // their work; OnDestroy above fires on every view teardown, not only when the fragment
        // itself is destroyed.
        _binding = null
    }
}
