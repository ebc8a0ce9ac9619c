/*
 * Drives the home tab by wiring three lists of books to their adapters and starting a load for
 * each: a paged banner, a three-column recommendation grid and a two-column latest-update grid.
 * Each list's loader is handed this fragment and runs on the IO dispatcher. The public methods
 * take a series id. They either patch the matching book's coverUrl in a shared list and refresh
 * that adapter, or pass the id and this fragment to a detail loader. A separate editor slot
 * (bannerImage with tvBannerTitle) shows one recommended book, picked at random and tracked
 * through highlightedHotSerial and its id. Banner auto-scroll and the random pick run as
 * cancellable jobs that onDestroyView stops.
 */
package com.albevex.mmkzs.homepage

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.albevex.mmkzs.R
import com.albevex.mmkzs.base.EngineFragment
import com.albevex.mmkzs.databinding.FragmentHomepageBinding
import com.albevex.mmkzs.homepage.bean.BookItemBean
import com.albevex.mmkzs.splash.MainActivity
import com.albevex.mmkzs.utils.ImageLoadUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomePageFragment : EngineFragment<FragmentHomepageBinding>(R.layout.fragment_homepage) {

    /**
     * Position within bannerBooks, kept in range by the modulo in onPageSelected.
     */
    private var currentBannerIndex = 0
    private var showRandomHotSerialJob: Job? = null
    
    lateinit var bannerAdapter: BannerViewPagerAdapter
    lateinit var recommendBookAdapter: RecommendBookAdapter
    lateinit var latestUpdateAdapter: LasterBookAdapter
    /**
     * Book shown in the editor slot; the id below is kept alongside so the pick can be matched
     * again against recommendBooks after that list changes.
     */
    var highlightedHotSerial: BookItemBean? = null
    var highlightedHotSerialId: String? = null

    /**
     * Full recommendation list; the grid adapter was built on displayedRecommendBooks, so only
     * changes to that list reach the grid.
     */
    val recommendBooks = mutableListOf<BookItemBean>()
    val displayedRecommendBooks = mutableListOf<BookItemBean>()
    private var bannerJob: Job? = null
    val bannerBooks = mutableListOf<BookItemBean>()
    
    val latestUpdateBooks = mutableListOf<BookItemBean>()
    val displayedLatestUpdateBooks = mutableListOf<BookItemBean>()

    override fun initView() {
        // 初始化推荐RecyclerView
        recommendBookAdapter = RecommendBookAdapter(displayedRecommendBooks, { book ->
            ComicDetailActivity.start(requireContext(), book)
        })
        binding.rvRemBookList.apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = recommendBookAdapter
            addItemDecoration(RecommendSpacingDecoration(this))
        }
        
        // 初始化轮播图
        initBanner()

        //最新更新
        initLatestUpdate()
        
        binding.tvMore1.setOnClickListener {
            switchToBookShelfTab()
        }

        binding.tvMore0.setOnClickListener {
            showRandomHotSerial()
        }

        // Opens the highlighted book, else the book matching the saved id, else the first
        // recommendation; only with no recommendations at all does it fall back to a random pick,
        // which itself returns early on an empty list.
        binding.bannerImage.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            val target = highlightedHotSerial
                ?: highlightedHotSerialId?.let { id -> recommendBooks.firstOrNull { it.id == id } }
                ?: recommendBooks.firstOrNull()
            if (target != null) {
                ComicDetailActivity.start(requireContext(), target)
            } else {
                showRandomHotSerial()
            }
        }
        getRecommendData()
    }
    
    /**
     * 从列表中随机获取指定数量的元素
     * @param list 源列表
     * @param count 需要获取的元素数量
     * @return 随机选取的元素列表
     */
    fun <T> getRandomItems(list: List<T>, count: Int): List<T> {
        // Shuffling works on a copy and leaves the source unchanged; a list of five with count 3
        // yields three distinct entries in random order, and count 9 yields all five.
        if (list.isEmpty()) return emptyList()
        
        // 使用shuffle获取随机顺序的列表，然后取前count个元素
        return list.shuffled().take(minOf(count, list.size))
    }
    
    /**
     * 初始化最新更新RecyclerView
     */
    private fun initLatestUpdate() {
        latestUpdateAdapter = LasterBookAdapter(displayedLatestUpdateBooks, { book ->
            Log.d("HomePageFragment", "点击了人气推荐: ${book.name}")
            ComicDetailActivity.start(requireContext(), book)
        })
        binding.rvLatestUpdateList.apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = latestUpdateAdapter
            addItemDecoration(LatestSpacingDecoration(this))
        }
        
        // 加载最新更新数据
        getLatestUpdateData()
    }
    
    private fun getRecommendData(){
        // The IO switch keeps the loader off the main thread while the launch itself starts on
        // Main.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO){
                loadRecommendDataFor(this@HomePageFragment)
            }
        }
    }

    /**
     * 随机选择一个热门系列展示
     */
    fun showRandomHotSerial() {
        // Cancelling the previous job means repeated taps leave only the latest pick running.
        showRandomHotSerialJob?.cancel()
        showRandomHotSerialJob = viewLifecycleOwner.lifecycleScope.launch {
            // The job lives on the view lifecycle scope, and the isAdded check also guards the
            // binding access below.
            if (!isAdded || recommendBooks.isEmpty()) return@launch

            val previousId = highlightedHotSerialId
            // A highlighted id that is no longer in recommendBooks is dropped, so it is neither
            // excluded nor reused.
            if (previousId != null && recommendBooks.none { it.id == previousId }) {
                highlightedHotSerialId = null
                highlightedHotSerial = null
            }

            // With more than one book the current highlight is left out, so a new pick always
            // differs; e.g. books A (highlighted), B without cover and C with cover give
            // candidates B and C, then only C passes the cover filter and is chosen.
            val candidates = if (recommendBooks.size > 1 && highlightedHotSerialId != null) {
                recommendBooks.filter { it.id != highlightedHotSerialId }
            } else {
                recommendBooks
            }
            if (candidates.isEmpty()) {
                binding.bannerImage.setImageResource(R.mipmap.ic_app)
                return@launch
            }
            val preferWithCover = candidates.filter { it.coverUrl.isNotEmpty() }
            val selected = if (preferWithCover.isNotEmpty()) {
                preferWithCover.random()
            } else {
                candidates.randomOrNull()
            } ?: run {
                binding.bannerImage.setImageResource(R.mipmap.ic_app)
                return@launch
            }

            highlightedHotSerialId = selected.id
            highlightedHotSerial = selected
            bindEditorRecommendation(selected)
        }
    }

    /**
     * Title falls back from name to title to the app name when both are empty; the image shows the
     * cover or, with no cover, the app icon.
     */
    private fun bindEditorRecommendation(book: BookItemBean) {
        if (!isAdded) return
        highlightedHotSerial = book
        binding.tvBannerTitle.text = book.name.ifEmpty { book.title.ifEmpty { getString(R.string.app_name) } }
        if (book.coverUrl.isNotEmpty()) {
            ImageLoadUtil.showImgWithDefault(binding.bannerImage, book.coverUrl)
        } else {
            binding.bannerImage.setImageResource(R.mipmap.ic_app)
        }
    }
    
    /**
     * 设置推荐系列的封面
     * @param seriesId 系列ID
     */
    fun getRecommendSeriesThumbnail(seriesId: String) {
        // Every matching book gets the same thumbnail endpoint under readerBackend, and the grid
        // is refreshed once per match.
        val thumbnailUrl = "$readerBackend/api/v1/series/$seriesId/thumbnail"
        Log.d("HomePageFragment", "设置推荐封面URL: $thumbnailUrl for seriesId: $seriesId")
        
        // 更新推荐书籍的封面URL
        recommendBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d("HomePageFragment", "已更新推荐书籍 ${book.name} 的封面URL: $thumbnailUrl")
                // 刷新适配器
                recommendBookAdapter.notifyDataSetChanged()

                // Rebinding keeps the editor slot in step when the highlighted book just received
                // its cover.
                if (highlightedHotSerialId == seriesId) {
                    bindEditorRecommendation(book)
                }
                // The first cover to arrive while nothing is highlighted triggers a random pick,
                // so the editor slot fills as soon as a book has a cover.
                if (highlightedHotSerial == null) {
                    showRandomHotSerial()
                }
            }
        }
    }
    
    /**
     * 获取推荐系列详情
     * @param seriesId 系列ID
     */
    fun getRecommendSeriesDetail(seriesId: String) {
        // Runs the detail loader on the main dispatcher with this fragment, unlike the list
        // loaders, which switch to IO.
        CoroutineScope(Dispatchers.Main).launch {
            loadRecommendSeriesDetailFor(seriesId, this@HomePageFragment)
        }
    }
    
    private fun initBanner() {

        bannerAdapter = BannerViewPagerAdapter(bannerBooks) { book ->
            Log.d("HomePageFragment", "点击了轮播图: ${book.name}")
            ComicDetailActivity.start(requireContext(), book)
        }
        binding.vpBanner.adapter = bannerAdapter
        
        // 设置页面切换回调
        binding.vpBanner.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (bannerBooks.isNotEmpty()) {
                    // The modulo maps any page position onto a book; e.g. position 7 with three
                    // books gives index 1, which then drives the indicators.
                    currentBannerIndex = position % bannerBooks.size
                    updateIndicator(currentBannerIndex)
                }
            }
        })

        // 加载轮播图数据
        getBannerData()
    }
    
    private fun getBannerData(){
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO){
                loadBannerDataFor(this@HomePageFragment)
            }
        }
    }
    
    /**
     * 设置系列的封面
     * @param seriesId 系列ID
     */
    fun getSeriesThumbnail(seriesId: String) {
        // Only banner books are patched here; the recommendation and latest lists have their own
        // thumbnail methods.
        val thumbnailUrl = "$readerBackend/api/v1/series/$seriesId/thumbnail"
        Log.d("HomePageFragment", "设置封面URL: $thumbnailUrl for seriesId: $seriesId")
        
        // 更新book的coverUrl
        bannerBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d("HomePageFragment", "已更新书籍 ${book.name} 的封面URL: $thumbnailUrl")
                // 刷新适配器
                bannerAdapter.notifyDataSetChanged()
            }
        }
    }
    
    /**
     * 获取系列详情
     * @param seriesId 系列ID
     */
    fun getSeriesDetail(seriesId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            loadBannerSeriesDetailFor(seriesId, this@HomePageFragment)
        }
    }
    
    /**
     * 更新指示器状态
     */
    fun updateIndicator(position: Int) {
        // 获取所有指示器view
        val indicators = listOf(binding.indicator1, binding.indicator2, binding.indicator3)

        // There are exactly three indicator views, and those past the number of banner books are
        // hidden; with two books and position 1, the first is dimmed to half alpha, the second
        // gets the selected background at full alpha, and the third is gone.
        indicators.forEachIndexed { index, view ->
            if (index < bannerBooks.size) {
                view.visibility = View.VISIBLE
                // 设置背景和透明度
                if (index == position) {
                    // 选中状态
                    view.setBackgroundResource(R.drawable.circle_7d_r7)
                    view.alpha = 1.0f
                } else {
                    // 未选中状态  
                    view.setBackgroundResource(R.drawable.circle_white_r7)
                    view.alpha = 0.5f
                }
            } else {
                view.visibility = View.GONE
            }
        }
    }

    
    fun startBannerAutoScroll() {
        bannerJob?.cancel()
        // Every three seconds the pager advances one page with animation; the loop ends on
        // cancellation, since isActive turns false and delay throws when the job is cancelled.
        bannerJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                delay(3000) // 延迟3秒
                if (bannerBooks.isNotEmpty()) {
                    // The next index is not wrapped here; the position later reported to
                    // onPageSelected is reduced modulo the book count.
                    val nextItem = (binding.vpBanner.currentItem + 1)
                    binding.vpBanner.setCurrentItem(nextItem, true)
                }
            }
        }
    }

    
    /**
     * Clearing the reference as well as cancelling leaves no finished job behind for
     * startBannerAutoScroll to cancel again.
     */
    private fun stopBannerAutoScroll() {
        bannerJob?.cancel()
        bannerJob = null
    }
    
    /**
     * 获取最新更新数据
     */
    private fun getLatestUpdateData() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                loadLatestDataFor(this@HomePageFragment)
            }
        }
    }
    
    /**
     * 加载本地测试数据
     */
    fun loadLocalLatestUpdateData() {
        // 测试数据
        val allTestData = listOf(
            BookItemBean(
                "local_1",
                "日常小确幸",
                "日常小确幸",
                "今天小美又遇到了什么有趣的事情呢?让我们一起来看看吧!",
                "",
                "最新更新",
                true,
                emptyList(),
                null,
                "第45话更新"
            ),
            BookItemBean(
                "local_2",
                "午夜惊魂",
                "午夜惊魂",
                "废弃医院的秘密终于要揭晓了,主角们能否安全逃脱?",
                "",
                "最新更新",
                true,
                emptyList(),
                null,
                "第23话更新"
            ),
            BookItemBean(
                "local_3",
                "爆笑校园",
                "爆笑校园",
                "新来的转学生竟然有超能力?这下班级要热闹了!",
                "",
                "最新更新",
                true,
                emptyList(),
                null,
                "第128话更新"
            )
        )
        
        // 更新数据
        latestUpdateBooks.clear()
        // Replaces the whole list with three fixed local entries, all of which carry an empty
        // cover string.
        latestUpdateBooks.addAll(allTestData)
        
        // 取前6本
        val displayData = latestUpdateBooks.take(6)
        
        // 更新显示数据
        displayedLatestUpdateBooks.clear()
        // take(6) caps the display at six entries; with these three entries all three are shown.
        displayedLatestUpdateBooks.addAll(displayData)
        
        // 更新适配器
        latestUpdateAdapter.updateData(displayedLatestUpdateBooks)
    }
    
    /**
     * 设置最新更新系列的封面
     * @param seriesId 系列ID
     */
    fun getLatestUpdateSeriesThumbnail(seriesId: String) {
        // Same endpoint as the other thumbnail methods, applied here only to latestUpdateBooks.
        val thumbnailUrl = "$readerBackend/api/v1/series/$seriesId/thumbnail"
        Log.d("HomePageFragment", "设置最新更新封面URL: $thumbnailUrl for seriesId: $seriesId")
        
        // 更新最新更新书籍的封面URL
        latestUpdateBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d("HomePageFragment", "已更新最新更新 ${book.name} 的封面URL: $thumbnailUrl")
                // 刷新适配器
                latestUpdateAdapter.notifyDataSetChanged()
            }
        }
    }
    
    /**
     * 获取最新更新系列详情
     * @param seriesId 系列ID
     */
    fun getLatestUpdateSeriesDetail(seriesId: String) {
        // Hands the id and this fragment to the latest-update detail loader on the main
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            loadLatestSeriesDetailFor(seriesId, this@HomePageFragment)
        }
    }
    
    /**
     * 切换到书架所在的Tab
     */
    private fun switchToBookShelfTab() {
        // Tab index 1 is MainActivity's bookshelf tab.
        MainActivity.switchToTab(1)
    }
    
    /**
     * Both jobs write to binding views, so they are cancelled when the view is destroyed; nulling
     * the pick job drops the reference to the finished view's work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopBannerAutoScroll()
        showRandomHotSerialJob?.cancel()
        showRandomHotSerialJob = null
    }
    
    /**
     * Nothing is done here; all loading starts from initView.
     */
    override fun initData() {

    }

}
