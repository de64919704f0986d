/*
 * Abstract RecyclerView scroll listener that loads pages as the user scrolls. On each forward
 * scroll it checks whether the last visible position is within visibleThreshold of the adapter's
 * item count, and if so asks the subclass for the next page through onLoadMore. A loading flag,
 * together with the item count seen at the last request, keeps it from firing again until the
 * adapter grows. Thresholds scale with span count for grid and staggered layouts. decreasePage
 * rolls back one request, and refresh resets paging to the first page.
 */
package ui

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log

abstract class EndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener {
    /**
     * Adapter size when onLoadMore last fired; a larger size later means that page arrived, which
     * unlocks loading.
     */
    private var previousTotalItemCount = 0
    var visibleThreshold = 3 //更多的加载的阈值，一般为3
        private set
    private var currentPage = 1
    private var loading = true
    var startingPageIndex = 1 //设置起始页默认从1开始
        private set
    private var defaultNoFooterViewType = -1 //设置没有更多正文视图类型，默认-1
    private var footerViewType = -1 //设置底部视图类型
    private val mTag = "scroll-listener"
    internal var mLayoutManager: RecyclerView.LayoutManager


    constructor(layoutManager: GridLayoutManager) {
        init()
        this.mLayoutManager = layoutManager
        // Scales by span count, so a 2-column grid gets a threshold of 3 * 2 = 6 items.
        visibleThreshold = visibleThreshold * layoutManager.spanCount
    }

    constructor(layoutManager: LinearLayoutManager) {
        init()
        this.mLayoutManager = layoutManager
    }

    constructor(layoutManager: StaggeredGridLayoutManager) {
        init()
        this.mLayoutManager = layoutManager
        visibleThreshold = visibleThreshold * layoutManager.spanCount
    }

    /**
     * Highest adapter position on screen. For staggered layouts it is the maximum over all spans;
     * a layout manager that is neither staggered nor linear gives 0.
     */
    private val lastVisibleItemPosition: Int
        get() {
            var lastVisibleItemPosition = 0
            if (mLayoutManager is StaggeredGridLayoutManager) {
                // 因为StaggeredGridLayoutManager的特殊性可能导致最后显示的item存在多个，所以这里取到的是一个数组
                val lastPositions = (mLayoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
                lastVisibleItemPosition = getLastVisibleItem(lastPositions)
            } else if (mLayoutManager is LinearLayoutManager) {
                lastVisibleItemPosition = (mLayoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            } else if (mLayoutManager is GridLayoutManager) {
                lastVisibleItemPosition = (mLayoutManager as GridLayoutManager).findLastVisibleItemPosition()
            }
            return lastVisibleItemPosition
        }

    private fun init() {
        startingPageIndex = startingPageIndex//初始化起始页
        val more = visibleThreshold
        if (more > visibleThreshold) {
            visibleThreshold = more
        }
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // check for scroll down
        if (mLayoutManager is LinearLayoutManager) {
            if (!(mLayoutManager as LinearLayoutManager).reverseLayout) {
                if (dy <= 0)
                    return// 只有向上滚动dy>0 时才去判断是否滚动到底
            } else {
                val isReverse = (mLayoutManager as LinearLayoutManager).reverseLayout
                if (isReverse) {
                    if (dy >= 0) {
                        return
                    }
                }
            }

        } else {
            if (dy <= 0) return
        }
        val totalItemCount = view.adapter!!.itemCount

        // Example: with threshold 3 and 20 items, last visible 17 gives 20 and does not trigger;
        // last visible 18 gives 21 and triggers.
        if (lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            if (totalItemCount > previousTotalItemCount) {
                loading = false
            }
            if (!loading) {
                loading = true
                previousTotalItemCount = totalItemCount//更新总条数
                // From a fresh state the first call is onLoadMore(2, totalItemCount).
                currentPage++
                onLoadMore(currentPage, totalItemCount)
                Log.i(mTag, "request pageindex:$currentPage,totalItemsCount:$totalItemCount")
            }

        }

    }

    /**
     * Example: if page 2 fails, this drops currentPage to 1, and the next qualifying scroll
     * requests page 2 again.
     */
    fun decreasePage() {
        // Undoes one increment and unlocks loading so the page can be requested again.
        currentPage--
        loading = false
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    /**
     * Returns the largest entry, seeded from the first element so negative positions compare
     * correctly; an empty array returns 0. Example: [5, 7, 6] gives 7.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    /**
     * 刷新recycleview参数
     */
    fun refresh() {
        // Recomputes the constructors' threshold: 3 times spanCount for grid or staggered layouts,
        // plain 3 otherwise.
        visibleThreshold = 3 * ((mLayoutManager as? GridLayoutManager)?.spanCount
                ?: (mLayoutManager as? StaggeredGridLayoutManager)?.spanCount ?: 1)
        // The next onLoadMore receives page 2. With previousTotalItemCount at 0, any nonzero item
        // count unlocks it.
        currentPage = 1
        previousTotalItemCount = 0
        loading = true
        startingPageIndex = 1
        defaultNoFooterViewType = -1
        footerViewType = -1
    }

    /**
     * 在滑动的时候
     *
     * @param page
     * @param totalItemsCount
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int)


}
