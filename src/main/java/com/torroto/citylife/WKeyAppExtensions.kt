package com.torroto.citylife

import com.alibaba.fastjson.TypeReference
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.ISipManager

/**
 * getBanner with the type given by a trailing lambda: null when nothing is stored under key.
 */
fun <T> IWKeyApp.getBanner(key: String, type: () -> TypeReference<T>): T? = getBanner(key, type())

/**
 * Delegate for a web service property: the provider of the property's type is asked on first use.
 */
inline fun <reified T : Any> bindService(): Lazy<T> = lazy {
    T::class.java.cast(when (T::class.java) {
        ISingleSignOn::class.java -> SsoServiceProvider()
        ISipManager::class.java -> SipServiceProvider()
        else -> throw IllegalArgumentException("no provider of " + T::class.java.name)
    })
}
