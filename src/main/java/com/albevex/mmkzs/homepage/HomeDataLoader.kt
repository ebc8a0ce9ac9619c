/*
 * Top-level functions that fill HomePageFragment's lists from the backend. fetchApi makes a GET
 * request on the IO dispatcher. fetchSeries maps the JSON into BookItemBeans. Each loadXFor
 * replaces a fragment list on the main thread, notifies its adapter, then asks the fragment to
 * fetch details and covers for each book. loadXSeriesDetailFor fills those details into the
 * matching books in place and redraws. In this file, fragment lists are only changed inside
 * Dispatchers.Main blocks, and nothing is changed once the fragment's view is gone.
 */
package com.albevex.mmkzs.homepage

import android.util.Log
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** 后端地址：系统属性 reader.backend，未设置时为正式地址 */
val readerBackend: String
    get() = System.getProperty("reader.backend") ?: "https://reader-backend.example"

/**
 * The default values give Gson a no-argument constructor, so missing fields become "".
 */
private class SeriesItem(val id: String = "", val name: String = "")

private class SeriesDetail(
    val id: String = "",
    val summary: String = "",
    val status: String = "",
    val author: String = "",
    val booksCount: Int = 0
)

/**
 * GET <后端>/api/v1/<path>，返回响应正文；连不上或非 200 时返回 null
 */
suspend fun fetchApi(path: String): String? = withContext(Dispatchers.IO) {
    try {
        // For example, path "series/new" requests <backend>/api/v1/series/new.
        val connection = URL("$readerBackend/api/v1/$path").openConnection() as HttpURLConnection
        // Connecting and reading each give up after 5 seconds.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            // Any status other than exactly 200 gives null without reading the body.
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            // Runs on both branches, including when reading the body throws.
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Every exception, such as a bad URL, a timeout or a refused connection, is logged and
        // turned into null. Callers therefore cannot tell an unreachable backend from a non-200
        // reply.
        Log.e("HomeDataLoader", "请求失败: $path", e)
        null
    }
}

private suspend fun fetchSeries(path: String): List<BookItemBean>? {
    val json = fetchApi(path) ?: return null
    // name is copied into both name and title. coverUrl and the detail fields stay "" until the
    // detail and thumbnail requests fill them. Malformed JSON is not caught here.
    return Gson().fromJson(json, Array<SeriesItem>::class.java)
        .map { BookItemBean(id = it.id, name = it.name, title = it.name) }
}

/**
 * Keeps the same list object, so anything that holds a reference to it sees the new items.
 */
private fun <T> MutableList<T>.replaceWith(items: List<T>) {
    clear()
    addAll(items)
}

/** 在主线程更新页面；视图已销毁时不再更新 */
private suspend fun HomePageFragment.onScreen(block: HomePageFragment.() -> Unit) =
    withContext(Dispatchers.Main) { if (view != null) block() }

/** 取系列详情，把作者、状态、简介、话数填进列表中同 id 的书 */
private suspend fun loadSeriesDetail(seriesId: String, books: List<BookItemBean>): Boolean {
    // Returns false when the request fails, so the caller skips the redraw.
    val json = fetchApi("series/$seriesId") ?: return false
    val detail = Gson().fromJson(json, SeriesDetail::class.java)
    withContext(Dispatchers.Main) {
        // Changes every book with this id in place, on the main thread where the adapters read
        // them. For example, booksCount 33 gives viewCount "33" and latestChapter "第33话更新".
        books.filter { it.id == seriesId }.forEach { book ->
            book.author = detail.author
            book.status = detail.status
            book.description = detail.summary
            book.viewCount = detail.booksCount.toString()
            book.latestChapter = "第${detail.booksCount}话更新"
        }
    }
    return true
}

/** 轮播图：最新上架的系列，最多 3 本 */
suspend fun loadBannerDataFor(fragment: HomePageFragment) {
    // A failed fetch leaves the banner untouched. Fewer than 3 series are shown as they come.
    val books = fetchSeries("series/new")?.take(3) ?: return
    fragment.onScreen {
        // The list is replaced and the adapter notified before the indicator reset and
        // auto-scroll, so both start on the new data.
        bannerBooks.replaceWith(books)
        bannerAdapter.notifyDataSetChanged()
        updateIndicator(0)
        startBannerAutoScroll()
        books.forEach {
            getSeriesDetail(it.id)
            getSeriesThumbnail(it.id)
        }
    }
}

suspend fun loadBannerSeriesDetailFor(seriesId: String, fragment: HomePageFragment) {
    if (loadSeriesDetail(seriesId, fragment.bannerBooks)) fragment.onScreen { bannerAdapter.notifyDataSetChanged() }
}

/** 人气推荐：全部系列中随机显示 6 本 */
suspend fun loadRecommendDataFor(fragment: HomePageFragment) {
    // The full list is kept in recommendBooks; only 6 random entries are shown.
    val books = fetchSeries("series") ?: return
    fragment.onScreen {
        recommendBooks.replaceWith(books)
        displayedRecommendBooks.replaceWith(getRandomItems(recommendBooks, 6))
        recommendBookAdapter.notifyDataSetChanged()
        // 小编推荐从全部系列中挑选，所以每本都取详情和封面
        books.forEach {
            getRecommendSeriesDetail(it.id)
            getRecommendSeriesThumbnail(it.id)
        }
    }
}

suspend fun loadRecommendSeriesDetailFor(seriesId: String, fragment: HomePageFragment) {
    if (loadSeriesDetail(seriesId, fragment.recommendBooks)) fragment.onScreen { recommendBookAdapter.notifyDataSetChanged() }
}

/** 最新更新：按更新时间排序，显示前 6 本；连不上后端时显示本地数据 */
suspend fun loadLatestDataFor(fragment: HomePageFragment) {
    // null here means fetchApi failed, so the local data is shown instead.
    val books = fetchSeries("series/latest")
    fragment.onScreen {
        if (books == null) {
            loadLocalLatestUpdateData()
            return@onScreen
        }
        latestUpdateBooks.replaceWith(books)
        // The first 6 in the order the server returned them.
        displayedLatestUpdateBooks.replaceWith(latestUpdateBooks.take(6))
        latestUpdateAdapter.updateData(displayedLatestUpdateBooks)
        // Unlike recommendations, only the 6 displayed books get details and covers.
        displayedLatestUpdateBooks.forEach {
            getLatestUpdateSeriesDetail(it.id)
            getLatestUpdateSeriesThumbnail(it.id)
        }
    }
}

suspend fun loadLatestSeriesDetailFor(seriesId: String, fragment: HomePageFragment) {
    // The displayed books are the same objects as the first entries of latestUpdateBooks, because
    // take copies references. Filling latestUpdateBooks therefore changes what the adapter shows.
    if (loadSeriesDetail(seriesId, fragment.latestUpdateBooks)) fragment.onScreen { latestUpdateAdapter.notifyDataSetChanged() }
}
