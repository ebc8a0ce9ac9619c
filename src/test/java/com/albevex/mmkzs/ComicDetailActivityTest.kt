/*
 * Robolectric tests for the detail screen. The activity is opened through
 * ComicDetailActivity.start from a running MainActivity. The tests check that chapters from the
 * backend are listed and cached, that a tapped chapter is stored as reading progress, and that the
 * shelf button adds and then removes the book.
 */
package com.albevex.mmkzs

import android.content.Context
import android.widget.Button
import android.widget.ListView
import com.albevex.mmkzs.homepage.ComicDetailActivity
import com.albevex.mmkzs.homepage.bean.BookItemBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComicDetailActivityTest {

    private fun openDetail(book: BookItemBean): ComicDetailActivity {
        val main = startMain()
        ComicDetailActivity.start(main, book)
        // Robolectric only records the started Intent. It is taken from the main activity and used
        // to build the detail activity through setup().
        return Robolectric.buildActivity(ComicDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun listsAndCachesChaptersAndRecordsTheTappedOne() {
        val detail = openDetail(BookItemBean(id = "104", name = "放学后的社团"))
        val chapters = detail.findViewById<ListView>(R.id.lv_chapters)
        // Chapters arrive from a coroutine, so the test waits for all 15 rows.
        waitUntil("chapters") { chapters.adapter.count == 15 }
        assertEquals("第1话", chapters.adapter.getItem(0))
        val cached = detail.getSharedPreferences("chapter_list_cache", Context.MODE_PRIVATE).getString("series_104", null)!!
        // The cache holds the raw ChapterInfo list, starting with id 104-1.
        assertTrue(cached.startsWith("[{\"id\":\"104-1\",\"number\":\"1\"}"))

        val before = System.currentTimeMillis()
        // Position 4 is the fifth chapter, so id 104-5 is expected under book_104.
        chapters.performItemClick(null, 4, 4)
        val progress = detail.getSharedPreferences("reading_progress", Context.MODE_PRIVATE)
        assertEquals("104-5", progress.getString("book_104", null))
        // The stored time must fall between just before the click and now.
        assertTrue(progress.getLong("time_104", 0) in before..System.currentTimeMillis())
    }

    @Test
    fun buttonAddsThenRemovesTheBookFromTheShelf() {
        val detail = openDetail(BookItemBean(id = "102", name = "猫咪咖啡馆"))
        val button = detail.findViewById<Button>(R.id.btn_favorite)
        val favorites = detail.getSharedPreferences("fav_books", Context.MODE_PRIVATE)
        // Starts off the shelf, then two clicks add the book and remove it again.
        assertEquals("加入书架", button.text.toString())
        button.performClick()
        assertTrue(favorites.getString("fav_list", null)!!.contains("\"id\":\"102\""))
        assertEquals("移出书架", button.text.toString())
        button.performClick()
        assertFalse(favorites.getString("fav_list", null)!!.contains("\"id\":\"102\""))
        assertEquals("加入书架", button.text.toString())
    }
}
