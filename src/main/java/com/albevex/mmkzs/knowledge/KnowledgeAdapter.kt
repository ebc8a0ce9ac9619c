/*
 * Shows a fixed list of strings, one per row, in the platform's simple_list_item_1 layout.
 * android.R.id.text1 is that layout's TextView. The list is never replaced, so the row count stays
 * fixed.
 */
package com.albevex.mmkzs.knowledge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** 知识列表：每行一条文字 */
class KnowledgeAdapter(private val knowledgeList: List<String>) :
    RecyclerView.Adapter<KnowledgeAdapter.KnowledgeViewHolder>() {

    class KnowledgeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvContent: TextView = itemView.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KnowledgeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return KnowledgeViewHolder(view)
    }

    override fun onBindViewHolder(holder: KnowledgeViewHolder, position: Int) {
        // Each row shows the string at its own position.
        holder.tvContent.text = knowledgeList[position]
    }

    override fun getItemCount(): Int = knowledgeList.size
}
