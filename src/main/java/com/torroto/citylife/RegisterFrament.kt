/*
 * Collects a phone number, password and SMS code, validates them locally and drives two server
 * calls: requesting a verification code through the hosting WelcomeActivity and registering
 * through its ssoService. Click listeners are attached in onResume. Each listener disables its own
 * button before sending, and a reply handler or the handler's error message turns it back on. A
 * code reply creates a countdown task held in timer, which onPause cancels. A successful
 * registration hands the same phone and password to welcome.requestLogin.
 */
package com.torroto.citylife

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.torroto.citylife.common.SimpleCallback

import retrofit2.Call
import retrofit2.Response

class RegisterFrament : WKeyFragment() {

    /**
     * Resolved on first use, so the fragment must be attached by then; a host that is not a
     * WelcomeActivity makes the cast throw.
     */
    val welcome: WelcomeActivity by lazy {
        activity as WelcomeActivity
    }

    /**
     * Acts only on messages whose what equals SimpleCallback.ERROR_REQUEST, showing the failure
     * toast and re-enabling the code button; returning true marks every message as consumed.
     */
    private val handler = Handler(Handler.Callback { msg ->
        if (SimpleCallback.ERROR_REQUEST == msg.what) {
            showLongToast("发送请求失败!")
            view!!.findViewById<Button>(R.id.request_code).isEnabled = true
        }
        true
    })

    /**
     * One instance serves every code request, so all replies report through the same handler.
     */
    val codeCallback: CodeCallback = CodeCallback(handler)

    /**
     * Replaced by each code reply via toggleCodeButtonTask and started only for result 1 or 2.
     */
    var timer: AsyncTask<Int, Int, Void>? = null

    /**
     * Only inflates; listeners are wired in onResume, where view is already non-null.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_register, container, false)

        return view
    }

    /**
     * Runs on every resume, and setOnClickListener replaces earlier listeners, so repeated resumes
     * do not stack them.
     */
    override fun onResume() {
        super.onResume()
        view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            activity!!.supportFragmentManager.popBackStackImmediate()
        }
        view!!.findViewById<Button>(R.id.request_code).apply {
            setOnClickListener {
                // Only the length is checked here, and it must be exactly 11 characters.
                if (view!!.findViewById<EditText>(R.id.phone).text.length != 11) {
                    showShortToast("请输入正确的手机号码")
                } else if (view!!.findViewById<EditText>(R.id.phone).text.toString() == "00000000000") {
                    showShortToast("请输入正确的手机号码")
                } else {
                    // Disabled before the request so repeated taps send nothing more until a reply
                    // or the handler turns it back on.
                    isEnabled = false
                    welcome.requestCode(
                        view!!.findViewById<EditText>(R.id.phone).text.toString(),
                        1,
                        codeCallback
                    )
                }
            }
        }
        view!!.findViewById<TextView>(R.id.agree_agreement).setOnClickListener {
            welcome.displayAgreement()
        }
        view!!.findViewById<Button>(R.id.register).apply {
            setOnClickListener {
                // Checks run in order and the first failure wins: with a valid phone, password
                // "abcdef" and code "1234", the code-length check fires and nothing is sent.
                if (view!!.findViewById<EditText>(R.id.phone).text.length != 11) {
                    showShortToast("请输入正确的手机号码")
                } else if (view!!.findViewById<EditText>(R.id.phone).text.toString() == "00000000000") {
                    showShortToast("请输入正确的手机号码")
                } else if (view!!.findViewById<EditText>(R.id.password).text.length < 6) {
                    showShortToast("请输入字符长度大于等于6的密码")
                } else if (view!!.findViewById<EditText>(R.id.code).text.length == 0) {
                    showShortToast("请输入短信验证码")
                } else if (view!!.findViewById<EditText>(R.id.code).text.length < 6) {
                    showShortToast("请输入正确的验证码")
                } else if (!view!!.findViewById<CheckBox>(R.id.agree).isChecked) {
                    showShortToast("请勾选同意'协议'!")
                } else {
                    // Turned back on only by reqeustRegisterFailed; results 1 and 2 leave it
                    // disabled.
                    isEnabled = false
                    requestRegister(
                        view!!.findViewById<EditText>(R.id.phone).text.toString(),
                        view!!.findViewById<EditText>(R.id.password).text.toString(),
                        view!!.findViewById<EditText>(R.id.code).text.toString()
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // cancel(true) also interrupts the countdown if its background work is running.
        timer?.cancel(true)
    }

    /**
     * Maps the numeric result field of a code reply to a toast, a countdown or a re-enabled
     * button.
     */
    inner class CodeCallback(handler: Handler) : SimpleCallback<Map<String, Any?>>(handler) {

        override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
            super.onResponse(call, response)
            // Nothing to show once the user has left this screen.
            val button = view?.findViewById<Button>(R.id.request_code) ?: return
            // A task is created for every reply that gets past the view check, but only results 1
            // and 2 execute it.
            timer = welcome.toggleCodeButtonTask(button)
            val map = response.body()
            val o = map?.get("result")
            if (o != null) {
                // Accepting any Number lets a parsed 2.0 become 2 after toInt.
                if (o is kotlin.Number) {
                    val result = o.toInt()
                    when (result) {
                        1 -> {
                            showShortToast("已发送")
                            // Starts the countdown with 60; the too-frequent case below uses 30.
                            timer?.execute(60)
                            return
                        }
                        2 -> {
                            showShortToast("请求验证码太过频繁")
                            timer?.execute(30)
                            return
                        }
                        3 -> {
                            showShortToast("用户已存在")
                            // Re-enabling is posted through handler rather than done directly.
                            handler!!.post {
                                view!!.findViewById<Button>(R.id.request_code).isEnabled = true
                            }

                            return
                        }
                        5 -> {
                            showShortToast("请输入正确的手机号码")
                            handler!!.post {
                                view!!.findViewById<Button>(R.id.request_code).isEnabled = true
                            }
                            return
                        }
                    }
                }

            }
            // Reached for a null body, a missing or non-numeric result, or any other number, such
            // as 4.
            requestCodeFailed()
        }
    }

    /**
     * Re-enables the code button so the user can ask again.
     */
    fun requestCodeFailed() {
        showShortToast("请求验证码失败")
        view!!.findViewById<Button>(R.id.request_code).isEnabled = true
    }

    private fun requestRegister(mobilePhone: String, password: String, verificationCode: String) {
        // mobilePhone fills two argument positions, followed by the constant 1.
        val call = welcome.ssoService.register(
            mobilePhone,
            password,
            mobilePhone,
            verificationCode,
            1
        )
        // Built without a handler, unlike CodeCallback.
        call.enqueue(object : SimpleCallback<Map<String, Any?>>() {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val map = response.body()
                val o = map?.get("result")
                if (o != null && o is Number) {
                    val result = o.toInt()
                    // Result 1 chains straight into login with the just-registered credentials;
                    // result 2 only shows the user-exists toast.
                    if (result == 1) {
                        welcome.requestLogin(mobilePhone, password)
                        return
                    } else if (result == 2) {
                        showShortToast("用户已存在")
                        return
                    }
                }
                // Covers null bodies, non-numeric results and any result other than 1 or 2.
                reqeustRegisterFailed()
            }
        })
    }

    private fun reqeustRegisterFailed() {
        showShortToast("注册失败")
        view!!.findViewById<Button>(R.id.register).isEnabled = true
    }
}
