/*
 * Shows the user's bookshelf in a RecyclerView, one row per BookItemBean, with cover, title,
 * author, update status, read count, a progress bar and a last-read label. Each bind reads two
 * SharedPreferences stores: "chapter_list_cache" holds a JSON chapter list under series_<id>, and
 * "reading_progress" holds the last-read chapter id under book_<id> and a timestamp under
 * time_<id>. From these, getReadingProgress derives counts and a percentage, and
 * formatLastReadTime turns the timestamp into relative text. updateData swaps the list and redraws
 * every row, and the optional click callbacks receive the bound book.
 */
package com.albevex.mmkzs.bookshelf

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.albevex.mmkzs.R
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.albevex.mmkzs.utils.ImageLoadUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * bookList is a var only so updateData can replace it; context is the one used for every
 * SharedPreferences read during binding.
 */
class BookShelfAdapter(
    private var bookList: List<BookItemBean>,
    private val context: Context,
    private val onItemClickListener: ((BookItemBean) -> Unit)? = null,
    private val onDeleteClickListener: ((BookItemBean) -> Unit)? = null
) : RecyclerView.Adapter<BookShelfAdapter.BookShelfViewHolder>() {

    /**
     * Views are looked up once per inflated row and reused on recycling; ivDelete is public so the
     * adapter can attach the delete callback.
     */
    class BookShelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBookCover: ImageView = itemView.findViewById(R.id.iv_book_cover)
        val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
        private val tvBookTitle: TextView = itemView.findViewById(R.id.tv_book_title)
        private val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        private val tvUpdateStatus: TextView = itemView.findViewById(R.id.tv_update_status)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        private val tvReadChapters: TextView = itemView.findViewById(R.id.tv_read_chapters)
        private val tvLastReadTime: TextView = itemView.findViewById(R.id.tv_last_read_time)
        
        /**
         * Everything comes from preferences at bind time, so a row only reflects new progress once
         * it is bound again.
         */
        fun bind(book: BookItemBean, context: Context) {
            // 设置书名
            tvBookTitle.text = if (book.name.isNotEmpty()) book.name else book.title
            
            // 设置作者
            tvAuthor.text = if (book.author.isNotEmpty()) book.author else "未知作者"
            
            // 设置封面
            if (book.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivBookCover, book.coverUrl)
            } else {
                ivBookCover.setImageResource(R.mipmap.ic_app)
            }

            // 从缓存中读取阅读进度
            val readingInfo = getReadingProgress(context, book.id)
            
            // 设置总章节数和更新状态（从缓存的章节列表数量读取）
            val totalChapters = readingInfo.totalChapters
            // A cached chapter list takes precedence, and the completed-status check is only made
            // when one exists; for example, 40 cached chapters and an ongoing status gives "更新至 40
            // 话".
            if (totalChapters > 0) {
                // 判断是否完结
                val isCompleted = book.status.contains("完结") || book.status.contains("完結")
                if (isCompleted) {
                    tvUpdateStatus.text = "已完结"
                } else {
                    tvUpdateStatus.text = "更新至 ${totalChapters} 话"
                }
            } else {
                // 如果缓存中没有章节列表，尝试从bookItem中获取
                val viewCount = book.viewCount.toIntOrNull() ?: 0
                if (viewCount > 0) {
                    tvUpdateStatus.text = "更新至 ${viewCount} 话"
                } else {
                    tvUpdateStatus.text = ""
                }
            }
            
            // 设置已读章节和进度条（根据章节列表的总数量和已读章节数计算）
            val readChaptersCount = readingInfo.readChapters
            val progress = readingInfo.progress
            
            // The bar and text are set in both branches because recycled holders would otherwise
            // keep another book's values.
            if (readChaptersCount > 0) {
                tvReadChapters.text = "已读 ${readChaptersCount} 话"
                progressBar.progress = progress
            } else {
                tvReadChapters.text = "未开始阅读"
                progressBar.progress = 0
            }
            
            // 设置上次阅读时间
            tvLastReadTime.text = formatLastReadTime(context, book.id, readingInfo.lastReadTime)
        }
        
        /**
         * 获取阅读进度（从缓存中读取章节列表和阅读进度）
         * @param context 上下文
         * @param seriesId 漫画ID
         * @return ReadingInfo 包含总章节数、已读章节数和阅读进度
         */
        private fun getReadingProgress(context: Context, seriesId: String): ReadingInfo {
            try {
                // 1. 读取章节列表数量
                val chapterCacheSp = context.getSharedPreferences("chapter_list_cache", Context.MODE_PRIVATE)
                val cacheJson = chapterCacheSp.getString("series_$seriesId", null)
                
                var chapterList: List<ChapterInfo> = emptyList()
                if (cacheJson != null) {
                    val gson = Gson()
                    val type = object : TypeToken<List<ChapterInfo>>() {}.type
                    // The JSON is parsed into ChapterInfo objects, and only their id is compared
                    // below.
                    chapterList = gson.fromJson(cacheJson, type)
                }
                val totalChapters = chapterList.size
                
                // 2. 读取阅读进度
                val readingSp = context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE)
                val chapterId = readingSp.getString("book_$seriesId", null)
                
                // 3. 计算在章节列表中的索引（已读章节数）
                var readChapters = 0
                if (chapterId != null && chapterList.isNotEmpty()) {
                    // If the stored id is not in the list, indexOfFirst gives -1 and the count
                    // stays 0.
                    val index = chapterList.indexOfFirst { it.id == chapterId }
                    readChapters = if (index >= 0) index + 1 else 0
                }
                
                // 4. 计算进度百分比（根据已读章节数和总章节数计算）
                val progress = if (totalChapters > 0) {
                    ((readChapters * 100) / totalChapters).coerceIn(0, 100)
                } else {
                    0
                }
                
                // 5. 读取上次阅读时间
                val lastReadTime = readingSp.getLong("time_$seriesId", 0L)
                
                return ReadingInfo(
                    totalChapters = totalChapters,
                    readChapters = readChapters,
                    progress = progress,
                    lastReadTime = lastReadTime
                )
            } catch (e: Exception) {
                // Any failure, such as malformed JSON or a preference stored with another type,
                // yields all zeros, so the row shows the not-started state.
                e.printStackTrace()
                return ReadingInfo(
                    totalChapters = 0,
                    readChapters = 0,
                    progress = 0,
                    lastReadTime = 0L
                )
            }
        }
        
        /**
         * Carries the four derived values from getReadingProgress back to bind.
         */
        private data class ReadingInfo(
            val totalChapters: Int,
            val readChapters: Int,
            val progress: Int,
            val lastReadTime: Long
        )
        
        /**
         * 格式化上次阅读时间
         */
        private fun formatLastReadTime(context: Context, seriesId: String, lastReadTime: Long): String {
            /**
             * 0 is the value used when no timestamp was saved.
             */
            if (lastReadTime == 0L) {
                return "未开始阅读"
            }
            
            val now = System.currentTimeMillis()
            val diff = now - lastReadTime
            
            /**
             * Integer division by the milliseconds in a day counts whole elapsed days. For
             * example, 30 hours ago gives days = 1 and the "昨天" label with the clock time, while
             * anything under 24 hours gives 0.
             */
            val days = (diff / (24 * 60 * 60 * 1000)).toInt()
            
            return when {
                days == 0 -> {
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    "上次阅读: 今天 ${sdf.format(Date(lastReadTime))}"
                }
                days == 1 -> {
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    "上次阅读: 昨天 ${sdf.format(Date(lastReadTime))}"
                }
                days < 7 -> {
                    "上次阅读: ${days} 天前"
                }
                // From 7 to 29 days, weeks are whole weeks rounded down; 20 days gives 2.
                days < 30 -> {
                    val weeks = days / 7
                    "上次阅读: ${weeks} 周前"
                }
                else -> {
                    // At 30 days or more, only month and day are shown, with no year.
                    val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
                    "上次阅读: ${sdf.format(Date(lastReadTime))}"
                }
            }
        }
    }
    
    /**
     * 章节列表项（用于序列化）
     */
    private data class ChapterInfo(
        val id: String,
        val number: String
    )
    
    /**
     * 更新数据
     */
    fun updateData(newBookList: List<BookItemBean>) {
        bookList = newBookList
        /**
         * The whole list is treated as changed, so every visible row rebinds and rereads
         * preferences.
         */
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookShelfViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BookShelfViewHolder(inflater.inflate(R.layout.item_bookshelf, parent, false))
    }

    /**
     * Both listeners capture this position's book and are reassigned on every bind, so a recycled
     * holder never reports an earlier book.
     */
    override fun onBindViewHolder(holder: BookShelfViewHolder, position: Int) {
        val book = bookList[position]
        holder.bind(book, context)
        
        holder.itemView.setOnClickListener {
            // With no callback supplied, the tap does nothing.
            onItemClickListener?.invoke(book)
        }
        
        holder.ivDelete.setOnClickListener {
            onDeleteClickListener?.invoke(book)
        }
    }

    /**
     * The row count always follows the current list, including after updateData.
     */
    override fun getItemCount(): Int = bookList.size
}
