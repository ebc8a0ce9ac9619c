/*
 * Hosts the home, bookshelf and knowledge pages in a ViewPager2. Three tab TextViews jump to their
 * page, and a page callback colours the selected tab. The companion keeps a weak reference to the
 * most recently created MainActivity, so other code can change the page through switchToTab
 * without holding the activity.
 */
package com.albevex.mmkzs.splash

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.albevex.mmkzs.R
import com.albevex.mmkzs.bookshelf.BookShelfFragment
import com.albevex.mmkzs.bookshelf.KnowLedgeFragment
import com.albevex.mmkzs.homepage.HomePageFragment
import java.lang.ref.WeakReference

/**
 * 主界面：首页、书架、知识三个页签
 */
class MainActivity : FragmentActivity() {

    lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set on every onCreate, so after the activity is recreated it points at the newest
        // instance. A weak reference does not keep a destroyed activity alive.
        current = WeakReference(this)

        viewPager = findViewById(R.id.view_pager)
        viewPager.adapter = object : FragmentStateAdapter(this) {
            // Must match the three tabs and the branches of createFragment.
            override fun getItemCount() = 3

            // Every position other than 0 and 1 gives the knowledge page.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> HomePageFragment()
                1 -> BookShelfFragment()
                else -> KnowLedgeFragment()
            }
        }

        val tabs = listOf<TextView>(findViewById(R.id.tab_home), findViewById(R.id.tab_bookshelf), findViewById(R.id.tab_knowledge))
        // A tab's index in the list is its page position.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { viewPager.currentItem = index } }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed { index, tab ->
                    tab.setTextColor(if (index == position) Color.parseColor("#E91E63") else Color.DKGRAY)
                }
            }
        })
    }

    companion object {
        private var current: WeakReference<MainActivity>? = null

        /** 切换正在运行的主界面到第 index 个页签 */
        fun switchToTab(index: Int) {
            // Does nothing if no MainActivity was created or the last one has been collected.
            current?.get()?.viewPager?.currentItem = index
        }
    }
}
