/*
 * Runnable that synchronously pops the top fragment back-stack entry each time it runs.
 */
package com.torroto.citylife

import android.support.v4.app.FragmentManager

class PopBackStackRunnable(private val fragmentManager: FragmentManager) : Runnable {
    override fun run() {
        //将当前 fragment 从返回栈中移出
        fragmentManager.popBackStackImmediate()
    }
}
