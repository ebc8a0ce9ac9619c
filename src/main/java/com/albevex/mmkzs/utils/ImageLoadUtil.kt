/*
 * Shows a network image in an ImageView. It puts the app icon up first, downloads on the IO
 * dispatcher, and keeps decoded bitmaps in an in-memory cache. The view's tag holds the last URL
 * requested for it.
 */
package com.albevex.mmkzs.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.albevex.mmkzs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

object ImageLoadUtil {

    // 已加载的图片，列表刷新时不再重复下载
    private val cache = LruCache<String, Bitmap>(50)

    /**
     * 先显示默认图 R.mipmap.ic_app，再在后台加载 url；失败时保留默认图
     */
    fun showImgWithDefault(imageView: ImageView, url: String) {
        // 记下最后请求的地址，复用的 View 不会显示旧请求的图片
        imageView.tag = url
        // A cache hit is shown at once, with no placeholder and no download.
        cache.get(url)?.let { return imageView.setImageBitmap(it) }
        imageView.setImageResource(R.mipmap.ic_app)
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                // When download or decode fails, the placeholder stays and nothing is cached.
                if (bitmap == null) return@withContext
                cache.put(url, bitmap)
                // The bitmap is always cached. It is only shown if the view has not been bound to
                // another URL in the meantime.
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
