/*
 * Pages a list into GridViews of up to eight items each for a ViewPager. getCount gives the page
 * total. instantiateItem inflates a grid over that page's slice of the list and returns the grid
 * itself as the page key, and destroyItem removes it. gridViews tracks the grids alive between
 * those two calls.
 */
package com.torroto.citylife.common

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import com.torroto.citylife.IconFontBinder
import com.torroto.citylife.R
import com.torroto.citylife.web.model.IconFontView
import com.torroto.citylife.widget.SimpleObjectAdapter
import com.torroto.citylife.widget.WIconicsTextView

class GridViewPagerAdapter<T>(private val context: Context, private val list: List<T>) : PagerAdapter() {

    private val gridViews = ArrayList<GridView>(2)
    private val inflater = LayoutInflater.from(context)
    /**
     * Read only when a page is built, so grids made before a later set call keep the old listener.
     */
    private var mOnItemClickListener: AdapterView.OnItemClickListener? = null

    fun setMOnItemClickListener(listener: AdapterView.OnItemClickListener?) {
        mOnItemClickListener = listener
    }


    private val binder = SimpleObjectAdapter.ViewBinder<IconFontView> { _, view, viewObject ->
        view.setTag(viewObject)
        val textView = view.findViewById(R.id.text1) as WIconicsTextView
        textView.setIconFontView(viewObject)
        textView.compoundTopIconicsDrawable(25)
        true
    }

    // 8 items per page
    override fun getCount(): Int {
        // Rounds up so a partial last page still counts: 17 items give 2.125, so 3 pages, and an
        // empty list gives 0.
        return Math.ceil((list.size / 8.0f).toDouble()).toInt()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val gridView = inflater.inflate(R.layout.viewpager_gridview, container, false) as GridView
        val start = position * 8
        // Position 2 of 17 items gives start 16 and end min(24, 17) = 17, a one-item page.
        val list = this.list.subList(start, Math.min(start + 8, this.list.size))
        val adapter = SimpleObjectAdapter(gridView.context, list, R.layout.gridview_item)
        adapter.setViewBinder(IconFontBinder)
        gridView.onItemClickListener = mOnItemClickListener
        gridView.adapter = adapter
        gridViews.add(gridView)
        container.addView(gridView)
        return gridView
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the same grid object that instantiateItem added and returned.
        container.removeView(obj as View)
        gridViews.remove(obj)
    }
}
