/*
 * Handles the telephone-book response after the superclass onResponse has run. When result is 1,
 * it reads phoneList: one entry opens the dialer directly, two or more show a picker dialog, and
 * an empty list shows a long toast. A missing body or any other result ends in a different long
 * toast.
 */
package com.torroto.citylife

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.torroto.citylife.common.SimpleCallback

import retrofit2.Call
import retrofit2.Response

@Suppress("UNCHECKED_CAST")
class HandleMessageCallback(private val activity: HomeActivity) : SimpleCallback<Map<String, Any?>>() {
    override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
        super.onResponse(call, response)
        val responseBody = response.body()
        if (responseBody != null) {
            val result = responseBody["result"] as Number
            // toInt() lets 1 and 1.0 both count as success.
            if (1 == result.toInt()) {
                val phoneList = responseBody["phoneList"] as List<Map<String, Any>>
                if (phoneList.size == 1) {
                    val data = phoneList[0]
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${data["gjTel"]}"))
                    activity.startActivity(intent)
                } else if (phoneList.size >= 2) {
                    val phones = ArrayList<String>(phoneList.size)
                    for (item in phoneList) {
                        val dyName = item["dyName"] as String
                        // Each label is "dyName -- gjTel", and the click handler below relies on
                        // this separator to get the number back.
                        phones.add("$dyName -- ${item["gjTel"]}")
                    }
                    val items = phones.toTypedArray()
                    val builder = AlertDialog.Builder(activity)
                    builder.setItems(items as Array<CharSequence>) { dialog, which ->
                        //which 下标从0开始
                        Log.e("which", "which:${which}")
                        //获取用户选择的uri
                        val uri = Uri.parse("tel:${items[which].split("--")[1].trim()}")
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        activity.startActivity(intent)
                    }
                    builder.show()
                } else {
                    activity.showLongToast("没有设置物业管家!")
                }
                // Returning here skips the fallback toast, so that toast shows only when there is
                // no body or result is not 1.
                return
            }
        }
        activity.showLongToast("获取不到物业管家信息!")
    }
}
