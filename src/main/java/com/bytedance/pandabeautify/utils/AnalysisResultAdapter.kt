/*
 * Shows a flat list of AnalysisResultItem entries in a RecyclerView, with one row layout for Title
 * items and another for Content items. RecyclerView first asks getItemViewType for a position,
 * which turns the item's subtype into an integer code. onCreateViewHolder turns that code into the
 * matching holder. onBindViewHolder later casts the holder back to the same type and writes the
 * item's text into it. The adapter keeps the list it was given and reads it on each call, so
 * getItemCount is simply its size.
 */
package com.bytedance.pandabeautify.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.pandabeautify.R
import com.bytedance.pandabeautify.data.AnalysisResultItem

/**
 * 分析结果适配器
 * 负责处理标题和内容两种类型的列表项
 */
class AnalysisResultAdapter(
    private val items: List<AnalysisResultItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 视图类型常量
    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_CONTENT = 1
    }

    /**
     * 获取列表项的视图类型
     * @param position 列表项位置
     * @return 视图类型常量
     */
    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so it must cover every subtype. A new AnalysisResultItem
        // subclass needs a new constant here and a branch in both methods below.
        return when (items[position]) {
            is AnalysisResultItem.Title -> TYPE_TITLE
            is AnalysisResultItem.Content -> TYPE_CONTENT
        }
    }

    /**
     * 创建对应类型的ViewHolder
     * @param parent 父容器
     * @param viewType 视图类型
     * @return 创建的ViewHolder实例
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while parent
        // still supplies the layout params. Any code other than the two constants is rejected.
        return when (viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_analysis_result_title, parent, false)
                TitleViewHolder(view)
            }
            TYPE_CONTENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_analysis_result_content, parent, false)
                ContentViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * 绑定数据到ViewHolder
     * @param holder 视图容器
     * @param position 数据位置
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on the holder having been created for this position's view type. If the
        // codes above and these branches fell out of step, this would throw ClassCastException.
        when (val item = items[position]) {
            is AnalysisResultItem.Title -> (holder as TitleViewHolder).bind(item)
            is AnalysisResultItem.Content -> (holder as ContentViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * 标题ViewHolder
     * 负责显示标题内容
     */
    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view lookup runs once per holder, so a recycled row reuses the same TextView on
         * every bind.
         */
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        /**
         * 绑定标题数据到视图
         * @param item 标题数据项
         */
        fun bind(item: AnalysisResultItem.Title) {
            tvTitle.text = item.text
        }
    }

    /**
     * 内容ViewHolder
     * 负责显示内容文本
     */
    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)

        /**
         * 绑定内容数据到视图
         * @param item 内容数据项
         */
        fun bind(item: AnalysisResultItem.Content) {
            tvContent.text = item.text
        }
    }
}
