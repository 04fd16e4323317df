/*
 * A Retrofit callback that sorts each response into success or failure hooks for subclasses to
 * override, then calls onDataFinish. A transport error goes to onFailure instead. That path skips
 * all three hooks and, when a handler was given, posts an ERROR_REQUEST message.
 */
package com.torroto.citylife.common

import android.os.Handler
import android.os.Message
import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class SimpleCallback<T> : Callback<T> {

    /**
     * Optional; without it onFailure only logs.
     */
    var handler: Handler? = null
    constructor()

    constructor(handler: Handler) : this() {
        this.handler = handler
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        Log.d("SimpleCallback", response.body().toString())
        // A body is a success; an error status or an empty body is a failure. Either way the
        // request then finishes.
        val body = response.body()
        if (response.isSuccessful && body != null) {
            onDataSuccess(call, body)
        } else {
            onDataFail(call, response)
        }
        onDataFinish(call, response)
    }

    open fun onDataSuccess(call: Call<T>?, data: T?) {
    }

    open fun onDataFail(call: Call<T>?, data: Response<T>?) {
    }

    open fun onDataFinish(call: Call<T>?, data: Response<T>?) {
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        if (handler != null) {
            // The message's what is ERROR_REQUEST (-1) and its obj is the throwable.
            Message.obtain(handler, ERROR_REQUEST, t).sendToTarget()
        }
        Log.e(this.javaClass.simpleName, "发起请求失败!", t)
    }

    companion object {
        val ERROR_REQUEST = -1
    }
}
