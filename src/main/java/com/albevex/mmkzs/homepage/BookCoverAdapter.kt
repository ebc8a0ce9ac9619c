/*
 * Holds the homepage's list adapters and item spacing. BookCoverAdapter fills a cover and a title
 * for each BookItemBean and passes the tapped book to onItemClick. The three subclasses only fix
 * the row layout. LasterBookAdapter also fills tv_chapter and can swap in a new list.
 * SpacingDecoration converts a dp value into pixels once and pads every item by that amount.
 */
package com.albevex.mmkzs.homepage

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mmkzs.R
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.albevex.mmkzs.utils.ImageLoadUtil

/**
 * 首页书籍列表的共用适配器：封面 + 书名（有 tv_chapter 的布局再显示最新章节）
 */
open class BookCoverAdapter(
    protected var books: List<BookItemBean>,
    @LayoutRes private val layoutId: Int,
    private val onItemClick: (BookItemBean) -> Unit
) : RecyclerView.Adapter<BookCoverAdapter.BookViewHolder>() {

    /**
     * item_banner may lack tv_chapter; findViewById then returns null, so tvChapter is nullable
     * and only LasterBookAdapter uses it.
     */
    class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvChapter: TextView? = itemView.findViewById(R.id.tv_chapter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]
        // An empty name falls back to title: name "" with title "X" shows "X".
        holder.tvName.text = book.name.ifEmpty { book.title }
        if (book.coverUrl.isNotEmpty()) {
            ImageLoadUtil.showImgWithDefault(holder.ivCover, book.coverUrl)
        } else {
            // Clearing the tag makes a pending ImageLoadUtil download for this recycled view fail
            // its tag == url check, so it cannot replace the default image.
            holder.ivCover.tag = null
            holder.ivCover.setImageResource(R.mipmap.ic_app)
        }
        // The listener is set again on every bind, so it always captures the book now at this
        // position.
        holder.itemView.setOnClickListener { onItemClick(book) }
    }

    override fun getItemCount(): Int = books.size
}

/** 轮播图 */
class BannerViewPagerAdapter(books: List<BookItemBean>, onItemClick: (BookItemBean) -> Unit) :
    BookCoverAdapter(books, R.layout.item_banner, onItemClick)

/** 人气推荐 */
class RecommendBookAdapter(books: List<BookItemBean>, onItemClick: (BookItemBean) -> Unit) :
    BookCoverAdapter(books, R.layout.item_book, onItemClick)

/** 最新更新：另显示最新章节 */
class LasterBookAdapter(books: List<BookItemBean>, onItemClick: (BookItemBean) -> Unit) :
    BookCoverAdapter(books, R.layout.item_book, onItemClick) {

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Only this subclass shows the chapter line; the other adapters leave tvChapter as the
        // layout defines it.
        holder.tvChapter?.visibility = View.VISIBLE
        holder.tvChapter?.text = books[position].latestChapter
    }

    /**
     * Replaces the list reference and redraws every row. Nothing is diffed, so any length works,
     * including an empty list.
     */
    fun updateData(newBooks: List<BookItemBean>) {
        books = newBooks
        notifyDataSetChanged()
    }
}

/** 网格条目间距，spacingDp 按屏幕密度换算 */
open class SpacingDecoration(recyclerView: RecyclerView, spacingDp: Int) : RecyclerView.ItemDecoration() {
    /**
     * Computed once from the RecyclerView's density and truncated. 4dp at density 2.0 gives 8px,
     * and 6dp at density 1.5 gives 9px.
     */
    private val spacing = (spacingDp * recyclerView.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every side gets the same inset, so two neighbouring items end up 2×spacing apart.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}

/**
 * 4dp around recommended books; LatestSpacingDecoration below uses 6dp.
 */
class RecommendSpacingDecoration(recyclerView: RecyclerView) : SpacingDecoration(recyclerView, 4)

class LatestSpacingDecoration(recyclerView: RecyclerView) : SpacingDecoration(recyclerView, 6)
