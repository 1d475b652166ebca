/*
 * Shows each string of the given list as one RecyclerView row. Each row is inflated from
 * item_privacy_content, and the text is written into its tvContent view.
 */
package com.bytedance.pandabeautify.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bytedance.pandabeautify.R

/**
 * 隐私条款内容适配器
 * 用于在RecyclerView中显示长段文字
 */
class PrivacyContentAdapter(private val items: List<String>) : 
    RecyclerView.Adapter<PrivacyContentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params be resolved.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_privacy_content, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view is looked up once per holder and reused on every bind as rows are recycled.
         */
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        
        fun bind(text: String) {
            tvContent.text = text
        }
    }
}
