/*
 * Calls RetrofitManager.getInstance() on each invocation and returns its ssoService.
 */
package com.torroto.citylife

import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.RetrofitManager

object SsoServiceProvider : () -> ISingleSignOn {
    override fun invoke() = RetrofitManager.getInstance().ssoService
}
