/*
 * Holds fixed lists of IconFontView entries built once in the companion's init block and served
 * through instance getters. Every instance returns the same shared lists rather than copies.
 */
package com.torroto.citylife.web

import com.torroto.citylife.web.model.IconFontView

class DevResource {
    val top4: List<IconFontView>
        get() {
            return DevResource.top4
        }


    val latest4: List<IconFontView>
        get() {
            return DevResource.latest4
        }

    val gridView8: List<IconFontView>
        get() {
            return DevResource.gridView8
        }

    companion object {
        /**
         * The backing lists are mutable ArrayLists, but the getters expose them only as read-only
         * List.
         */
        private val top4 = ArrayList<IconFontView>()
        private val latest4 = ArrayList<IconFontView>()
        private val gridView8 = ArrayList<IconFontView>()

        init {
            //在类初化的时候的初始化数据
            top4.add(IconFontView("一键开锁", '\uE64F', ""))
            // The top4 entries use the constructor without an IconColor argument, unlike the other
            // two lists.
            top4.add(IconFontView("抢红包", '\uE64B', ""))
            top4.add(IconFontView("购物车", '\uE64E', ""))
            top4.add(IconFontView("优惠活动", '\uE64D', ""))


            latest4.add(IconFontView("呼叫管家", '\uE62C', IconFontView.IconColor.GREEN, ""))
            latest4.add(IconFontView("留言", '\uE62D', IconFontView.IconColor.BLUE, ""))
            latest4.add(IconFontView("问卷调查", '\uE62E', IconFontView.IconColor.SAFFRON, ""))
            latest4.add(IconFontView("大众评价", '\uE62F', IconFontView.IconColor.RED, ""))


            // The first four repeat the top4 labels and icons with colors added. With the next
            // four the list has eight items, one full page in GridViewPagerAdapter.
            gridView8.add(IconFontView("一键开锁", '\uE64F', IconFontView.IconColor.GREEN, ""))
            gridView8.add(IconFontView("抢红包", '\uE64B', IconFontView.IconColor.SAFFRON, ""))
            gridView8.add(IconFontView("购物车", '\uE64E', IconFontView.IconColor.RED, ""))
            gridView8.add(IconFontView("优惠活动", '\uE64D', IconFontView.IconColor.BLUE, ""))

            // These four match latest4 entry for entry, colors included.
            gridView8.add(IconFontView("呼叫管家", '\uE62C', IconFontView.IconColor.GREEN, ""))
            gridView8.add(IconFontView("留言", '\uE62D', IconFontView.IconColor.BLUE, ""))
            gridView8.add(IconFontView("问卷调查", '\uE62E', IconFontView.IconColor.SAFFRON, ""))
            gridView8.add(IconFontView("大众评价", '\uE62F', IconFontView.IconColor.RED, ""))

        }
    }

}
