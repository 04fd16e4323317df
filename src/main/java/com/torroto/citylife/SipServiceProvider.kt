/*
 * Calls RetrofitManager.getInstance() on each invocation and returns its sipService.
 */
package com.torroto.citylife

import com.torroto.citylife.web.ISipManager
import com.torroto.citylife.web.RetrofitManager

object SipServiceProvider: () -> ISipManager {
    override fun invoke() = RetrofitManager.getInstance().sipService
}
