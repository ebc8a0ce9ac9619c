/*
 * Shows the user's saved books in a vertical list, backed by a JSON array stored in
 * SharedPreferences. The list is reloaded from storage on setup and again on every resume. A
 * delete tap rewrites the stored array, then refills the same in-memory list the adapter was built
 * with. Item taps open the detail screen for that book.
 */
package com.albevex.mmkzs.bookshelf

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.albevex.mmkzs.R
import com.albevex.mmkzs.base.EngineFragment
import com.albevex.mmkzs.databinding.FragmentBookshelfBinding
import com.albevex.mmkzs.homepage.ComicDetailActivity
import com.albevex.mmkzs.homepage.bean.BookItemBean

class BookShelfFragment : EngineFragment<FragmentBookshelfBinding>(R.layout.fragment_bookshelf) {

    /**
     * A single list instance shared with the adapter; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps seeing current data.
     */
    private val bookList = mutableListOf<BookItemBean>()
    private lateinit var bookAdapter: BookShelfAdapter

    override fun initView() {
        bookAdapter = BookShelfAdapter(
            bookList = bookList,
            context = requireContext(),
            onItemClickListener = { book ->
                ComicDetailActivity.start(requireContext(), book)
            },
            onDeleteClickListener = { book ->
                removeFromBookshelf(book)
            }
        )

        binding.rvKnowledge.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = bookAdapter
        }
    }

    override fun initData() {
        loadFavoriteBooks()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows any change made to the stored array while this fragment
        // was not visible.
        loadFavoriteBooks()
    }

    /**
     * Replaces bookList with the stored array, or with an empty list when the key is absent; a
     * parse or storage error is only logged, and the shown list stays as it was.
     */
    private fun loadFavoriteBooks() {
        try {
            // This file and the "fav_list" key must match those used in
            // removeFromBookshelf.
            val sp = requireContext().getSharedPreferences("fav_books", Context.MODE_PRIVATE)
            val gson = Gson()
            val json = sp.getString("fav_list", null)
            // The TypeToken keeps the generic element type, so Gson builds BookItemBean objects
            // rather than untyped maps.
            val type = object : TypeToken<MutableList<BookItemBean>>() {}.type
            val list: MutableList<BookItemBean> = if (json != null) {
                gson.fromJson(json, type)
            } else {
                mutableListOf()
            }

            bookList.clear()
            bookList.addAll(list)
            bookAdapter.updateData(bookList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the array fresh from storage instead of using bookList, so the saved copy stays the
     * source of truth for what is removed and written back.
     */
    private fun removeFromBookshelf(book: BookItemBean) {
        try {
            val sp = requireContext().getSharedPreferences("fav_books", Context.MODE_PRIVATE)
            val gson = Gson()
            val json = sp.getString("fav_list", null)
            val type = object : TypeToken<MutableList<BookItemBean>>() {}.type
            val list: MutableList<BookItemBean> = if (json != null) {
                gson.fromJson(json, type)
            } else {
                mutableListOf()
            }

            // Matches by id, so every stored entry with that id is dropped; an unknown id leaves
            // the list unchanged, but it is still written back.
            list.removeAll { it.id == book.id }

            val newJson = gson.toJson(list)
            // apply() saves in the background, so the list below is refreshed without waiting for
            // the write to finish.
            sp.edit().putString("fav_list", newJson).apply()

            bookList.clear()
            bookList.addAll(list)
            bookAdapter.updateData(bookList)

            Toast.makeText(requireContext(), "已从书架移除", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), "移除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
