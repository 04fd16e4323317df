/*
 * Lets the user edit their nickname: onCreateView shows the account's current nickname, or a fixed
 * default, and sends both button clicks to onClick. Pressing finish checks the text and sends it
 * with the user name to the sign-on service. A reply with code 1 stores the nickname on
 * wKeyApp.account and pops the fragment. Any other reply, or a network failure, shows a toast and
 * enables the button again, while isAllowClick blocks a second request as long as one is pending.
 */
package com.torroto.citylife

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.model.JsonResult
import retrofit2.Call
import retrofit2.Response

class NicknameFragment : WKeyFragment(), View.OnClickListener {

    /**
     * Built on first access, so the client is only created when finish is first pressed with valid
     * text.
     */
    private val ssoService: ISingleSignOn by lazy {
        wKeyApp.getWebRequest(
                ISingleSignOn::class.java, "https://open.service-host.example/SuperKeySSOServiceManage/"
        )
    }

    // 1 while no update request is pending
    private var isAllowClick = 1

    override fun onClick(v: View) {
        when (v.id) {
            R.id.finish -> {
                if (isAllowClick == 1) {
                    val text = view!!.findViewById<EditText>(R.id.nickname).text.toString()
                    // Only the exactly empty string is rejected, so a name made only of spaces
                    // passes; the length test counts UTF-16 chars, so 10 passes and 11, such as
                    // "abcdefghijk", is rejected.
                    if (text == "") {
                        showLongToast("请输入昵称！")
                    } else if (text.length > 10) {
                        showLongToast("昵称长度不允许超过10个字符！")
                    } else {
                        // Cleared before enqueueing so that taps during the request are ignored;
                        // inside onClick only the failure paths set it back, since success leaves
                        // the screen.
                        isAllowClick = 0
                        val call = ssoService.updateLoginPersonelInfo(wKeyApp.account.userName, text, "")
                        call.enqueue(object : SimpleCallback<JsonResult>() {
                            override fun onResponse(call: Call<JsonResult>, response: Response<JsonResult>) {
                                super.onResponse(call, response)
                                val result: JsonResult? = response.body()
                                if (result == null || result.code != 1) {
                                    showLongToast("修改昵称失败！")
                                    isAllowClick = 1
                                } else {
                                    // Sets the nickname on the current account object and assigns
                                    // it back through wKeyApp.account.
                                    wKeyApp.account = wKeyApp.account.apply { nickname = text }
                                    activity!!.supportFragmentManager.popBackStackImmediate()
                                }
                            }

                            override fun onFailure(call: Call<JsonResult>, t: Throwable) {
                                super.onFailure(call, t)
                                showLongToast("修改昵称失败！")
                                isAllowClick = 1
                            }
                        })
                    }
                }
            }

            else -> activity!!.supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_me_nickname, container, false)
        // The back button has no case of its own in onClick, so its click takes the else branch
        // and pops the back stack.
        view.findViewById<ImageView>(io.rong.callkit.R.id.back).setOnClickListener(this)
        view.findViewById<TextView>(R.id.finish).setOnClickListener(this)
        view.findViewById<EditText>(R.id.nickname).let {
            it.setText(wKeyApp.account.nickname ?: "迷茫的石头")
        }
        // Reset whenever the view is built, so a recreated view starts out clickable.
        isAllowClick = 1
        return view
    }
}
