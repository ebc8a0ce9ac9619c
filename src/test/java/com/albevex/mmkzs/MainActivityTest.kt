/*
 * Robolectric tests for MainActivity: it opens on the home page, the second "more" link on home
 * switches to the bookshelf page, and the knowledge page lists its fixed texts.
 */
package com.albevex.mmkzs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mmkzs.bookshelf.BookShelfFragment
import com.albevex.mmkzs.bookshelf.KnowLedgeFragment
import com.albevex.mmkzs.homepage.HomePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnHomeAndSwitchesToBookshelf() {
        val activity = startMain()
        assertEquals(0, activity.viewPager.currentItem)
        activity.tab<HomePageFragment>(0).binding.tvMore1.performClick()
        // FragmentStateAdapter tags each fragment "f" plus its item id, and the id is the position
        // by default, so "f1" is the bookshelf page.
        waitUntil("bookshelf shown") { activity.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        assertEquals(1, activity.viewPager.currentItem)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("f1") is BookShelfFragment)
    }

    @Test
    fun knowledgeTabListsTheFixedTexts() {
        val list = startMain().tab<KnowLedgeFragment>(2).binding.rvKnowledge
        waitUntil("rows") { list.childCount > 0 }
        // The knowledge list has 15 fixed entries.
        assertEquals(15, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0) as RecyclerView.ViewHolder
        assertTrue(first.itemView.find<TextView>(android.R.id.text1).text.contains("樱木花道"))
    }
}
