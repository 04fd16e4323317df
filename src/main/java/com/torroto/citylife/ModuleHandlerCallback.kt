/*
 * Handler callback for WHAT_ICON messages that carry a Module, sent when a home-screen module is
 * tapped. It first records a click point through HomeActivity and then dispatches on type: 1 runs
 * a native feature picked by code, and 2 opens the module url as a web page. Other types, unknown
 * codes and other message kinds trigger nothing further.
 */
package com.torroto.citylife

import android.os.Handler
import android.os.Message

import com.torroto.citylife.home.bean.Module

class ModuleHandlerCallback(val homeActivity: HomeActivity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        if (HomeActivity.WHAT_ICON == msg.what) {
            val icon = msg.obj as Module
            // The click is recorded before dispatch for every module type, using the module's
            // logCode and a label built from its name.
            homeActivity.saveClickFunPoint(
                "%7CA%7C%25B%25%5EC%5EQWER",
                icon.logCode,
                "",
                "首页" + icon.name
            )
            when (icon.type) {
                1 -> {
                    //native activity
                    icon.code?.apply {
                        when (this) {
                            "WY0101" -> {
                                //物业电话
                                var call = homeActivity.wyService.getTelBook(
                                    "getTelBook",
                                    homeActivity.wKeyApp.currentCommunity.wuyeCode,
                                    homeActivity.wKeyApp.account.userName
                                )
                                // Fetched asynchronously for the current community and account;
                                // HandleMessageCallback then dials the number or lists the
                                // choices.
                                call.enqueue(HandleMessageCallback(homeActivity))
                            }
                            "KM0101" -> {
                                //一键开门
                                homeActivity.oneKeyUnlock()
                            }
                            "JJ0101" -> {
                                //智能家居
                                homeActivity.smartHome()
                            }
                            "JF0101" -> {
                                //生活缴费
                                homeActivity.fee()
                            }
                            "KH0101" -> {
                                //净饮水开户
                                homeActivity.purifyWater()
                            }
                        }
                    }
                }
                2 -> {
                    //web 页面
                    homeActivity.showWebPage(icon.url)
                }
            }
            // Both paths return false, so the Handler's own handleMessage still runs for every
            // message.
            return false
        }
        return false
    }
}
