/*
 * RxJava error consumer that logs each Throwable at error level, tagged with the account's runtime
 * class name.
 */
package com.torroto.citylife

import android.util.Log

import com.torroto.citylife.web.model.Account

import io.reactivex.functions.Consumer

class RequestErrorConsumer(private val account: Account) : Consumer<Throwable> {
    override fun accept(ex: Throwable) {
        Log.e(account.javaClass.simpleName, ex.message, ex)
    }
}
