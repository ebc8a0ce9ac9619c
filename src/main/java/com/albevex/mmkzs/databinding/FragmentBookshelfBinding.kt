/*
 * Binds the bookshelf layout's views to fields. @JvmStatic makes bind a real static method, which
 * is what EngineFragment's reflective getMethod("bind", View) lookup needs. The root view must be
 * a FrameLayout.
 */
package com.albevex.mmkzs.databinding

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mmkzs.R

/** fragment_bookshelf 的视图绑定 */
class FragmentBookshelfBinding(val root: FrameLayout, val rvKnowledge: RecyclerView) {
    companion object {
        @JvmStatic
        fun bind(rootView: View) = FragmentBookshelfBinding(rootView as FrameLayout, rootView.findViewById(R.id.rv_knowledge))
    }
}
