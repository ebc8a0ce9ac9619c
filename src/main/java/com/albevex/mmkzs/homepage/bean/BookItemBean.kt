package com.albevex.mmkzs.homepage.bean

import java.io.Serializable

/** 漫画条目：首页、书架与详情页共用，书架以 Gson 保存 */
data class BookItemBean(
    val id: String = "",
    val name: String = "",
    val title: String = "",
    var description: String = "",
    var coverUrl: String = "",
    val category: String = "",
    val isNew: Boolean = false,
    val tags: List<String> = emptyList(),
    val rating: Float? = null,
    var latestChapter: String = "",
    var author: String = "",
    var status: String = "",
    var viewCount: String = ""
) : Serializable
