/*
 * Robolectric tests for the home tab against the backend named by reader.backend. They cover the
 * order and details of the banner, recommended and latest books, the local fallback when the
 * backend is unreachable, the change button never repeating a pick, and a tap on a book opening
 * its detail screen.
 */
package com.albevex.mmkzs

import android.widget.TextView
import com.albevex.mmkzs.homepage.ComicDetailActivity
import com.albevex.mmkzs.homepage.HomePageFragment
import com.albevex.mmkzs.homepage.bean.BookItemBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomePageTest {

    private fun loadedHome(): HomePageFragment {
        val home = startMain().tab<HomePageFragment>(0)
        waitUntil("home loaded") {
            val shown = home.bannerBooks + home.displayedRecommendBooks + home.displayedLatestUpdateBooks
            // 3 banner, 6 recommended and 6 latest books make 15. A non-empty author and cover
            // show that each book's detail and thumbnail requests have finished.
            shown.size == 15 && shown.all { it.author.isNotEmpty() && it.coverUrl.isNotEmpty() }
        }
        return home
    }

    @Test
    fun homeTabFillsBannerRecommendationsAndLatestFromTheBackend() {
        val home = loadedHome()
        // stubs/series.json: newest created first, and latest updated first
        assertEquals(listOf("龙骑士学院", "放学后的社团", "厨神少女"), home.bannerBooks.map { it.name })
        assertEquals(3, home.binding.vpBanner.adapter!!.itemCount)
        assertEquals(6, home.binding.rvRemBookList.adapter!!.itemCount)
        assertEquals(listOf("厨神少女", "剑影江湖", "龙骑士学院", "星海旅人", "放学后的社团", "雾城侦探社"),
            home.displayedLatestUpdateBooks.map { it.name })
        val dragon = home.bannerBooks[0]
        assertEquals("夏川", dragon.author)
        // The viewCount of "10" comes from the series' booksCount.
        assertEquals("10", dragon.viewCount)
        assertTrue(dragon.coverUrl.endsWith("/api/v1/series/108/thumbnail"))
        waitUntil("latest row") { home.binding.rvLatestUpdateList.childCount > 0 }
        val row = home.binding.rvLatestUpdateList.findViewHolderForAdapterPosition(0)!!.itemView
        // The first latest row's chapter text comes from a booksCount of 33.
        assertEquals("第33话更新", row.find<TextView>(R.id.tv_chapter).text.toString())
    }

    @Test
    fun unreachableBackendShowsTheLocalLatestBooks() {
        // Nothing listens on port 1 at localhost, so every fetchApi returns null. setProperty
        // returns the previous value, which the finally block restores.
        val backend = System.setProperty("reader.backend", "http://127.0.0.1:1")
        try {
            val home = startMain().tab<HomePageFragment>(0)
            waitUntil("local books") { home.displayedLatestUpdateBooks.isNotEmpty() }
            // Expects the local fallback books from loadLocalLatestUpdateData.
            assertEquals(listOf("日常小确幸", "午夜惊魂", "爆笑校园"), home.displayedLatestUpdateBooks.map { it.name })
            assertEquals(3, home.binding.rvLatestUpdateList.adapter!!.itemCount)
        } finally {
            System.setProperty("reader.backend", backend)
        }
    }

    @Test
    fun changeButtonNeverPicksTheHighlightedBookAgain() {
        val home = loadedHome()
        waitUntil("editor's pick") { home.highlightedHotSerial != null }
        // Each of 20 clicks must change the highlighted id and show the new name as the banner
        // title.
        repeat(20) {
            val before = home.highlightedHotSerialId
            home.binding.tvMore0.performClick()
            assertNotEquals(before, home.highlightedHotSerialId)
            assertEquals(home.highlightedHotSerial!!.name, home.binding.tvBannerTitle.text.toString())
        }
    }

    @Test
    fun tappingARecommendedBookOpensItsDetail() {
        val home = loadedHome()
        waitUntil("recommend rows") { home.binding.rvRemBookList.childCount > 0 }
        home.binding.rvRemBookList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(home.requireActivity()).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, started.component!!.className)
        // The extra key "book" equals EXTRA_BOOK. Data-class equality checks every field, so the
        // detail screen gets the shown book unchanged.
        assertEquals(home.displayedRecommendBooks[0], started.getSerializableExtra("book") as BookItemBean)
    }
}
