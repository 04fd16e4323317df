/*
 * Lets the user reset a password with a phone number and an SMS code. The code request goes
 * through the hosting WelcomeActivity, and the final reset is sent through the SSO service. Button
 * listeners are attached in onResume, so they are set again every time the fragment resumes. A
 * code response either starts a countdown task from the activity or re-enables the button. onPause
 * cancels that task.
 */
package com.torroto.citylife

import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.web.ISingleSignOn
import retrofit2.Call
import retrofit2.Response

class ForgetPasswordFragment : WKeyFragment() {

    /**
     * Countdown task built by toggleCodeButtonTask. It is replaced on every code response and
     * stays null until the first one.
     */
    internal var timer: AsyncTask<Int, Int, Void>? = null


    /**
     * The cast throws if the fragment sits in any other activity. Being lazy, it runs only on
     * first use.
     */
    val welcome: WelcomeActivity by lazy { activity as WelcomeActivity }

    /**
     * Shared by every code request. A result of 1 counts down 60 and a result of 2 counts down 30.
     * A missing, non-numeric or other result re-enables the button.
     */
    internal val codeCallback = object : SimpleCallback<Map<String, Any?>>() {
        override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
            super.onResponse(call, response)
            // Nothing to show once the user has left this screen.
            timer = welcome.toggleCodeButtonTask(view?.findViewById<Button>(R.id.request_code) ?: return)
            val map = response.body()
            val result = map?.get("result")
            // Any Number is truncated by toInt, so a parsed 1.0 also selects the first branch.
            when ((result as? Number)?.toInt()) {
                1 -> {
                    showShortToast("已发送")
                    timer?.execute(60)
                    return
                }
                2 -> {
                    showShortToast("请求验证码太过频繁")
                    timer?.execute(30)
                    return
                }
                else -> {
                    requestCodeFailed()
                    return
                }
            }
        }
    }

    /**
     * Created on first use, so the request interface is only built if the user actually submits.
     */
    internal val ssoService: ISingleSignOn by lazy {
        wKeyApp.getWebRequest(
            ISingleSignOn::class.java,
            "https://open.example/SuperKeySSOServiceManage/"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_forget_password, container, false)
        return v
    }


    override fun onResume() {
        super.onResume()
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Leaves this screen by returning to whatever was on the back stack before it.
            activity!!.supportFragmentManager.popBackStackImmediate()
        }
        val requestCodeButton = requireView().findViewById<Button>(R.id.request_code)
        requestCodeButton.setOnClickListener {
            if (!welcome.checkMobilePhone(requireView().findViewById<EditText>(R.id.phone).text.toString())) {
                showShortToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            // Disabled so repeated taps cannot send duplicate requests. Only requestCodeFailed
            // turns it back on here.
            requestCodeButton.isEnabled = false
            welcome.requestCode(requireView().findViewById<EditText>(R.id.phone).text.toString(), 2, codeCallback)
        }
        val okButton = requireView().findViewById<TextView>(R.id.ok)
        okButton.setOnClickListener {
            // The checks short-circuit, so only the first failing field shows its toast.
            if (!checkPhone() || !checkCode() || !checkNewPassword()) {
                return@setOnClickListener
            }
            val call = ssoService.backPwd(
                requireView().findViewById<EditText>(R.id.phone).text.toString(),
                requireView().findViewById<EditText>(R.id.code).text.toString(),
                requireView().findViewById<EditText>(R.id.new_pwd).text.toString()
            )
            call.enqueue(object : SimpleCallback<Map<String, Any?>>() {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    super.onResponse(call, response)
                    val map = response.body()
                    val result = map?.get("result")
                    // A null body, a missing result or any value other than 1 falls through to
                    // passwordFailed.
                    if (result is Number && result.toInt() == 1) {
                        // The runnable runs on the app handler's thread. The activity!! there
                        // throws if the fragment was detached before it ran.
                        Message.obtain(wKeyApp.getHandler()) {
                            showShortToast("新密码设置成功!")
                            activity!!.supportFragmentManager.popBackStackImmediate()
                        }.sendToTarget()
                        return
                    }
                    passwordFailed()
                }
            })
        }
    }

    private fun passwordFailed() {
        Toast.makeText(activity, "修改密码失败!", Toast.LENGTH_LONG).show()
    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown when the screen is no longer in front.
        timer?.cancel(true)
    }

    internal fun checkPhone(): Boolean {
        // Only the length is checked, so any 11 characters pass, such as "12345678901".
        if (requireView().findViewById<EditText>(R.id.phone).text.length != 11) {
            Toast.makeText(activity, "输入正确的手机号码!", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    internal fun checkCode(): Boolean {
        // The code must be exactly 6 characters long, with no check on its content.
        if (requireView().findViewById<EditText>(R.id.code).text.length != 6) {
            Toast.makeText(activity, "请输入正确的验证码!", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    internal fun checkNewPassword(): Boolean {
        // Any length of 6 or more is accepted.
        if (requireView().findViewById<EditText>(R.id.new_pwd).text.length < 6) {
            Toast.makeText(activity, "密码长度必须大于或等于6位!", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun requestCodeFailed() {
        showShortToast("请求验证码失败")
        // Lets the user try again after a failed or rejected request.
        requireView().findViewById<Button>(R.id.request_code).isEnabled = true
    }
}
