/*
 * Shows the book passed in the Intent and lets the user add it to or remove it from the "fav_bs"
 * list in SharedPreferences. It loads the chapter list from the backend with fetchApi, caches it
 * under chapter_list_cache and lists it as "第n话". A tap on a chapter stores its id and a timestamp
 * in reading_progress. chapters and chapterAdapter are kept in the same order, so a row position
 * indexes straight into chapters.
 */
package com.albevex.mmkzs.homepage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.albevex.mmkzs.R
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.albevex.mmkzs.utils.ImageLoadUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

/**
 * 漫画详情：封面、简介、章节列表，加入/移出书架，点击章节记录阅读进度
 */
class ComicDetailActivity : ComponentActivity() {

    /**
     * Because every parameter has a default, Kotlin generates a no-argument constructor. Gson uses
     * it, so a field missing from the JSON stays "" instead of null.
     */
    private class ChapterInfo(val id: String = "", val number: String = "")

    private lateinit var book: BookItemBean
    /**
     * Empty until the fetch finishes. Until then there are no rows, so the click listener cannot
     * index into it.
     */
    private val chapters = mutableListOf<ChapterInfo>()
    private val gson = Gson()
    private lateinit var btnFavorite: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_detail)
        // The activity must be launched through start(), which puts the book under EXTRA_BOOK;
        // without that extra the cast fails.
        book = intent.getSerializableExtra(EXTRA_BOOK) as BookItemBean

        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        if (book.coverUrl.isNotEmpty()) ImageLoadUtil.showImgWithDefault(ivCover, book.coverUrl) else ivCover.setImageResource(R.mipmap.ic_app)
        findViewById<TextView>(R.id.tv_name).text = book.name.ifEmpty { book.title }
        // An empty author shows the fallback "未知作者" after the label.
        findViewById<TextView>(R.id.tv_author).text = "作者: ${book.author.ifEmpty { "未知作者" }}"
        findViewById<TextView>(R.id.tv_status).text = book.status
        findViewById<TextView>(R.id.tv_description).text = book.description

        btnFavorite = findViewById(R.id.btn_favorite)
        // The button text comes from the stored shelf before any click, so it matches what is
        // saved.
        updateFavoriteButton(loadFavorites())
        btnFavorite.setOnClickListener { toggleFavorite() }

        val chapterAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val lvChapters = findViewById<ListView>(R.id.lv_chapters)
        lvChapters.adapter = chapterAdapter
        lvChapters.setOnItemClickListener { _, _, position, _ -> saveReadingProgress(chapters[position]) }

        lifecycleScope.launch {
            // If the request fails or the status is not 200, the coroutine just ends: the list
            // stays empty and the cache is left as it was.
            val json = fetchApi("series/${book.id}/books") ?: return@launch
            // A TypeToken carries the List element type, which would otherwise be lost to type
            // erasure.
            val list: List<ChapterInfo> = gson.fromJson(json, object : TypeToken<List<ChapterInfo>>() {}.type)
            // 章节列表缓存，书架据此计算总话数和已读话数
            getSharedPreferences("chapter_list_cache", Context.MODE_PRIVATE).edit()
                .putString("series_${book.id}", gson.toJson(list)).apply()
            // chapters is refilled before the adapter, so row i and chapters[i] always describe
            // the same chapter.
            chapters.clear()
            chapters.addAll(list)
            chapterAdapter.clear()
            chapterAdapter.addAll(list.map { "第${it.number}话" })
        }
    }

    /**
     * Reads the shelf again on every call, so edits made elsewhere are seen. Returns an empty list
     * when nothing has been stored yet.
     */
    private fun loadFavorites(): MutableList<BookItemBean> {
        val json = getSharedPreferences("fav_books", Context.MODE_PRIVATE).getString("fav_list", null)
            ?: return mutableListOf()
        return gson.fromJson(json, object : TypeToken<MutableList<BookItemBean>>() {}.type)
    }

    private fun toggleFavorite() {
        val list = loadFavorites()
        // removeAll returns true only if it removed something. A book already on the shelf, with
        // every copy of its id, is removed; a book not on the shelf is appended.
        if (!list.removeAll { it.id == book.id }) list.add(book)
        getSharedPreferences("fav_books", Context.MODE_PRIVATE).edit()
            .putString("fav_list", gson.toJson(list)).apply()
        // The label is taken from the list that was just written, not read back from storage.
        updateFavoriteButton(list)
    }

    private fun updateFavoriteButton(favorites: List<BookItemBean>) {
        btnFavorite.text = if (favorites.any { it.id == book.id }) "移出书架" else "加入书架"
    }

    /**
     * Overwrites this book's single progress entry with the chapter id (not its number) and the
     * current time in milliseconds.
     */
    private fun saveReadingProgress(chapter: ChapterInfo) {
        getSharedPreferences("reading_progress", Context.MODE_PRIVATE).edit()
            .putString("book_${book.id}", chapter.id)
            .putLong("time_${book.id}", System.currentTimeMillis())
            .apply()
        Toast.makeText(this, "已读到第${chapter.number}话", Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val EXTRA_BOOK = "book"

        /**
         * BookItemBean is Serializable, which lets it travel as an Intent extra.
         */
        fun start(context: Context, book: BookItemBean) {
            context.startActivity(Intent(context, ComicDetailActivity::class.java).putExtra(EXTRA_BOOK, book))
        }
    }
}
