/*
 * Collects the homepage layout's views into fields for HomePageFragment. bind casts the root view
 * to NestedScrollView and looks up each child view by its id, so the layout must contain every id
 * listed here. It is built once per view, from EngineFragment.onViewCreated.
 */
package com.albevex.mmkzs.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.albevex.mmkzs.R

/** fragment_homepage 的视图绑定 */
class FragmentHomepageBinding(
    val root: NestedScrollView,
    val vpBanner: ViewPager2,
    val indicator1: View,
    val indicator2: View,
    val indicator3: View,
    val rvRemBookList: RecyclerView,
    val tvMore0: TextView,
    val tvMore1: TextView,
    val bannerImage: ImageView,
    val tvBannerTitle: TextView,
    val rvLatestUpdateList: RecyclerView
) {
    companion object {
        @JvmStatic
        fun bind(rootView: View) = FragmentHomepageBinding(
            rootView as NestedScrollView,
            rootView.findViewById(R.id.vp_banner),
            rootView.findViewById(R.id.indicator1),
            rootView.findViewById(R.id.indicator2),
            rootView.findViewById(R.id.indicator3),
            rootView.findViewById(R.id.rv_rem_book_list),
            rootView.findViewById(R.id.tv_more0),
            rootView.findViewById(R.id.tv_more1),
            rootView.findViewById(R.id.banner_image),
            rootView.findViewById(R.id.tv_banner_title),
            rootView.findViewById(R.id.rv_latest_update_list)
        )
    }
}
