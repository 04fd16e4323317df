/*
 * Lets the user change their password. When the fragment resumes, back and ok listeners are
 * attached to the inflated view. Ok runs the old, new and confirm checks in that order and stops
 * at the first one that fails, which shows a toast. If all pass, updatePwd is sent with the user
 * name, the stored password and the new text. A reply whose result is 1 updates the IM password,
 * the stored password and passwordMd5, saves the account to wKeyApp and posts a back-stack pop
 * through wKeyApp.handler, while any other reply shows a failure toast.
 */
package com.torroto.citylife

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.torroto.citylife.im.MyIM
import com.torroto.citylife.web.ISingleSignOn
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordFragment : WKeyFragment() {

    val ssoService: ISingleSignOn by lazy {
        wKeyApp.getWebRequest(
                ISingleSignOn::class.java, "https://open.service-host.example/SuperKeySSOServiceManage/"
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.e(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_me_password, container, false)
    }

    override fun onResume() {
        super.onResume()

        view!!.findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity!!.supportFragmentManager.popBackStackImmediate()
            }
        })

        view!!.findViewById<TextView>(R.id.ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick (v: View?)
            {
                if(!checkOldPassword())
                    return

                if(!checkNewPassword())
                    return

                if(!checkVerfyPassword())
                    return

                // Sends account.password, the stored value that the old-password check just
                // matched, rather than reading the old_pwd field again.
                var call: Call<Map<String, Any?>> = ssoService.updatePwd(account.userName, account.password, view!!.findViewById<EditText>(R.id.new_pwd).text.toString())
                call.enqueue (object : Callback<Map<String, Any?>>{
                    override fun onResponse(call: Call<Map<String, Any?>>?, response: Response<Map<String, Any?>>?) {
                        val body = response?.body()
                        if (body != null) {
                            val result = body.get("result")
                            when (result) {
                                is Number -> {
                                    // Any Number whose toInt() is 1 counts as success, so a JSON 1
                                    // decoded as 1.0 also succeeds; a string "1" or a missing key
                                    // goes to passwordFailed.
                                    if (result.toInt() == 1) {
                                        var im = MyIM.getInstance(activity as Activity, (activity as Context))
                                        // Runs before account.password is overwritten on the next
                                        // line, so MyIM receives the old password alongside the
                                        // new one.
                                        im.updatePassword(account.password, view!!.findViewById<EditText>(R.id.new_pwd).text.toString())
                                        account.password = view!!.findViewById<EditText>(R.id.new_pwd).text.toString()
                                        account.passwordMd5 = body.get("passwordMd5") as String
                                        wKeyApp.account = account
                                        // The pop is wrapped in PopBackStackRunnable and delivered
                                        // as a message to wKeyApp.handler instead of being called
                                        // here directly.
                                        Message.obtain(wKeyApp.handler, PopBackStackRunnable(activity!!.supportFragmentManager)).sendToTarget()
                                    } else
                                        passwordFailed()
                                }
                                else -> passwordFailed()
                            }
                        } else
                            passwordFailed()
                    }

                    override fun onFailure(call: Call<Map<String, Any?>>?, t: Throwable?) {
                    }
                })
            }
        })
    }

    fun passwordFailed()
    {
        Toast.makeText(activity as Context, "修改密码失败!", Toast.LENGTH_LONG).show()
    }

    override fun onPause() {
        super.onPause()
    }

    fun checkOldPassword(): Boolean
    {
        // Compares the typed text with the password held on account, so this check needs no server
        // call.
        if(view!!.findViewById<EditText>(R.id.old_pwd).text.toString() != account.password)
        {
            Toast.makeText(activity as Context, "输入密码与原密码不一致!", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    fun checkNewPassword(): Boolean
    {
        // Counts the characters of the raw field: "12345" (5) fails and "123456" (6) passes.
        if (view!!.findViewById<EditText>(R.id.new_pwd).text.length < 6)
        {
            Toast.makeText(activity as Context, "密码长度必须大于或等于6位!", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    fun checkVerfyPassword() :Boolean
    {
        // Only exact equality passes; a trailing space in either field makes the two differ.
        if(view!!.findViewById<EditText>(R.id.new_pwd).text.toString() != view!!.findViewById<EditText>(R.id.verfy_pwd).text.toString())
        {
            Toast.makeText(activity as Context, "两次输入新密码不一致!", Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }
}
