/*
 * Robolectric tests for the bookshelf tab. They seed SharedPreferences in the formats
 * ComicDetailActivity writes: the fav_books list, chapter_list_cache and reading_progress. Then
 * they open tab 1 and check rows bound from the shelf adapter: title, author, chapter counts,
 * progress, last-read time and deletion.
 */
package com.albevex.mmkzs

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.albevex.mmkzs.bookshelf.BookShelfAdapter
import com.albevex.mmkzs.bookshelf.BookShelfFragment
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookShelfTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds.
     */
    private val hour = 60 * 60 * 1000L

    private fun saveShelf(vararg books: BookItemBean) {
        // commit writes synchronously, so the shelf reads the data when it opens. Gson writes the
        // vararg array as a JSON array.
        context.getSharedPreferences("fav_books", Context.MODE_PRIVATE).edit().putString("fav_list", Gson().toJson(books)).commit()
    }

    private fun read(seriesId: String, chapterId: String, time: Long) {
        context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE).edit()
            .putString("book_$seriesId", chapterId).putLong("time_$seriesId", time).commit()
    }

    /**
     * Tab 1 is the bookshelf; its list lives in the binding field rvKnowledge.
     */
    private fun openShelf() = startMain().tab<BookShelfFragment>(1).binding.rvKnowledge

    /** Binds row [position] of the shelf's own adapter to a fresh holder. */
    private fun row(position: Int): View {
        val list = openShelf()
        val adapter = list.adapter as BookShelfAdapter
        // Binds a new holder directly, so any row can be checked without waiting for layout.
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun View.text(id: Int) = find<TextView>(id).text.toString()

    @Test
    fun savedBooksShowWithTheirReadingProgress() {
        // Book 2 has no author and no progress, so it exercises the fallback texts.
        saveShelf(BookItemBean(id = "1", name = "星海旅人", author = "林青岚"), BookItemBean(id = "2", name = "剑影江湖"))
        // Ten chapters with ids 1-1 to 1-10 and numbers 1 to 10.
        val chapters = (1..10).map { mapOf("id" to "1-$it", "number" to "$it") }
        context.getSharedPreferences("chapter_list_cache", Context.MODE_PRIVATE).edit().putString("series_1", Gson().toJson(chapters)).commit()
        // Reading chapter 1-5 of a ten-chapter cache is expected to show 5 read and progress 50,
        // which is 5/10 as a percent.
        read("1", "1-5", System.currentTimeMillis())

        val first = row(0)
        assertEquals("星海旅人", first.text(R.id.tv_book_title))
        assertEquals("林青岚", first.text(R.id.tv_author))
        assertEquals("更新至 10 话", first.text(R.id.tv_update_status))
        assertEquals("已读 5 话", first.text(R.id.tv_read_chapters))
        assertEquals(50, first.find<ProgressBar>(R.id.progress_bar).progress)
        val second = row(1)
        assertEquals("未知作者", second.text(R.id.tv_author))
        assertEquals("未开始阅读", second.text(R.id.tv_read_chapters))
    }

    @Test
    fun deleteIconRemovesTheBook() {
        saveShelf(BookItemBean(id = "1", name = "星海旅人"), BookItemBean(id = "2", name = "剑影江湖"))
        val list = openShelf()
        // The click needs real laid-out rows, so the test waits for both.
        waitUntil("rows") { list.childCount == 2 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals("已从书架移除", ShadowToast.getTextOfLatestToast())
        assertEquals(1, list.adapter!!.itemCount)
        val stored = context.getSharedPreferences("fav_books", Context.MODE_PRIVATE).getString("fav_list", null)!!
        // Only the deleted book's id must be gone from the stored JSON.
        assertFalse(stored.contains("\"id\":\"1\""))
        assertTrue(stored.contains("\"id\":\"2\""))
    }

    @Test
    fun emptyShelfShowsNoRows() {
        assertEquals(0, openShelf().adapter!!.itemCount)
    }

    @Test
    fun lastReadTimeFollowsItsBranches() {
        // Ages of 1 hour, 25 hours, 3 days, 20 days and 40 days. 20 days is expected as "2 周前",
        // whole weeks rounded down (20/7 gives 2). 40 days is expected as a month-day date.
        val ages = listOf(hour, 25 * hour, 3 * 24 * hour, 20 * 24 * hour, 40 * 24 * hour)
        saveShelf(*ages.indices.map { BookItemBean(id = "$it", name = "书$it") }.toTypedArray())
        val now = System.currentTimeMillis()
        ages.forEachIndexed { i, age -> read("$i", "x", now - age) }
        val texts = ages.indices.map { row(it).text(R.id.tv_last_read_time) }
        assertTrue(texts[0], texts[0].startsWith("上次阅读: 今天 "))
        assertTrue(texts[1], texts[1].startsWith("上次阅读: 昨天 "))
        assertEquals("上次阅读: 3 天前", texts[2])
        assertEquals("上次阅读: 2 周前", texts[3])
        assertTrue(texts[4], Regex("上次阅读: \\d\\d-\\d\\d").matches(texts[4]))
    }
}
