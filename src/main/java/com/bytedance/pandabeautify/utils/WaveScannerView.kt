/*
 * Draws a horizontal white scan line that sweeps from the top of the view to the bottom and back,
 * with a gradient tail trailing behind it. startAnimation starts an endlessly repeating 0-to-1
 * animator whose update listener turns each progress value into a Y position and a direction, then
 * calls invalidate. onDraw draws only while isAnimating is true. stopAnimation cancels the
 * animator and redraws the view empty. It runs before each new start and when the view is
 * detached.
 */
package com.bytedance.pandabeautify.utils

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * 扫描特效视图：一条上下来回移动的扫描线，带渐变尾迹
 */
class WaveScannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    // 扫描线配置
    private class ScanLine(
        val color: Int,              // 扫描线颜色
        val alpha: Int,              // 透明度
        val thickness: Float,        // 线宽
        var tailLength: Float,       // 尾迹长度（可变）
        val speed: Float             // 速度（相对速度）
    )
    
    // 单条扫描线配置
    private val scanLine = ScanLine(
        color = 0xFFFFFFFF.toInt(),  // 纯白色
        alpha = 220,                   // 透明度
        thickness = 3f,              // 线宽
        tailLength = 300f,           // 尾迹长度
        speed = 5f                   // 速度
    )
    
    // 动画状态
    private var scanLineY = 0f                     // 扫描线Y坐标
    /**
     * Set by the update listener and read by drawScanLine to put the tail on the side the line has
     * just left.
     */
    private var isMovingDown = true                // 是否向下移动（false则向上）
    private var isAnimating = false
    private var animator: ValueAnimator? = null
    
    // 画笔
    private val scanLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 初始化扫描线位置（从顶部开始）
        scanLineY = 0f
        // 尾迹长度随视图高度更新
        scanLine.tailLength = h.toFloat() / 3
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before startAnimation or after stopAnimation, so the invalidate in
        // stopAnimation clears the view.
        if (!isAnimating) return
        
        // 绘制单条扫描线（来回移动）
        drawScanLine(canvas)
    }
    
    /**
     * 绘制单条扫描线（来回移动）
     */
    private fun drawScanLine(canvas: Canvas) {
        scanLinePaint.color = scanLine.color
        scanLinePaint.alpha = scanLine.alpha
        // The same paint is reused across frames, so the previous tail gradient must be removed
        // before the solid line is filled.
        scanLinePaint.shader = null
        
        // 绘制扫描线主体
        canvas.drawRect(
            0f, scanLineY - scanLine.thickness / 2,
            width.toFloat(), scanLineY + scanLine.thickness / 2,
            scanLinePaint
        )
        
        // 绘制渐变尾迹（位于移动方向的反侧）
        val shader = LinearGradient(
            0f, scanLineY,
            0f, if (isMovingDown) scanLineY - scanLine.tailLength else scanLineY + scanLine.tailLength,
            intArrayOf(
                scanLine.color,
                Color.argb(160, 255, 255, 255),
                Color.argb(80, 255, 255, 255),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.2f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // The gradient fades from the line colour at the line to transparent one tail length away.
        // For example, with the line at 400, a tail of 300 and the line moving down, it runs from
        // 400 to 100.
        scanLinePaint.shader = shader
        
        // This rectangle covers exactly the gradient span (100 to 400 in the same example).
        canvas.drawRect(
            0f, if (isMovingDown) scanLineY - scanLine.tailLength else scanLineY,
            width.toFloat(), if (isMovingDown) scanLineY else scanLineY + scanLine.tailLength,
            scanLinePaint
        )
    }
    
    /**
     * 开始扫描动画
     */
    fun startAnimation() {
        // Cancels any earlier animator so that two animators never write the same position fields.
        stopAnimation()
        
        scanLineY = 0f
        isMovingDown = true
        isAnimating = true
        // 尾迹长度为视图高度的三分之一
        scanLine.tailLength = height.toFloat() / 3
        
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000
            repeatCount = ValueAnimator.INFINITE
            // The easing covers the whole cycle, so the line slows near the top but moves fastest
            // where it turns at the bottom (progress 0.5).
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                
                // 扫描线来回移动：上-下-上-下...
                val totalDistance = height.toFloat()
                
                if (progress < 0.5f) {
                    // 前半段：从上到下
                    isMovingDown = true
                    scanLineY = totalDistance * (progress * 2)
                } else {
                    // 后半段：从下到上
                    isMovingDown = false
                    // For a height of 600, progress 0.25 gives Y 300 moving down, and progress
                    // 0.75 gives 600 - 300 = 300 moving up.
                    scanLineY = totalDistance - totalDistance * ((progress - 0.5f) * 2)
                }
                
                invalidate()
            }
            start()
        }
    }
    
    /**
     * 停止动画
     */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
        isAnimating = false
        
        invalidate()
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the animator so it no longer invalidates a view that has been detached.
        stopAnimation()
    }
}
