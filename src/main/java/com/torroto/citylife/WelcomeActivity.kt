/*
 * Hosts the sign-in screens by swapping login, registration, agreement and password-reset
 * fragments, and gives them helpers to check phone numbers, request verification codes and log in.
 * A login request runs on an IO thread, where the numeric result is turned into either the
 * response map or a typed exception. On the main thread, success stores an Account on the
 * application, broadcasts the login, signs into messaging and opens HomeActivity. Each failure
 * becomes a message code that is posted to the handler, which shows a toast.
 */
package com.torroto.citylife

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView

import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.common.WKeyUtils
import com.torroto.citylife.im.MyIM
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.model.Account
import com.torroto.citylife.web.model.BindedCommunitiesResult
import com.torroto.citylife.web.model.Community
import com.torroto.mobile.exception.UserArgumentException
import com.torroto.mobile.exception.UserLockedException
import com.torroto.mobile.exception.UserNotFoundException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.Callback

class WelcomeActivity : WKeyActivity() {
    companion object {
        val LOGIN_ERROR = 100
        val LOGIN_SUCCESS = 101
        val LOGIN_ERROR_PHONE_OR_PASSWORD = 102
        val LOGIN_ERROR_LOCKED = 103
        val LOGIN_ERROR_NOT_FOUND = 104

        val FORGET_PASSWORD_ERROR = 300
        val FORGET_PASSWORD_SUCCESS = 301

        /**
         * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then eight more; "13800000000"
         * matches, while "12800000000" and 10-digit input do not.
         */
        val REGEX_MOBILE = "^((19[0-9])|(16[0-9])|(17[0-9])|(14[0-9])|(13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$".toRegex()
    }

    /**
     * Handler(Callback) binds to the looper of the thread that creates the activity, so the toasts
     * and navigation below run there; codes it doesn't recognise return false and are left
     * unhandled.
     */
    val handler = Handler(Handler.Callback {
        when {
            it.what == SimpleCallback.ERROR_REQUEST -> showLongToast("通信错误!")
            it.what == LOGIN_ERROR -> showShortToast("登录失败")
            // Opens HomeActivity and finishes this activity so that Back does not return to the
            // sign-in screens.
            it.what == LOGIN_SUCCESS -> {
                startActivity(Intent(this@WelcomeActivity, HomeActivity::class.java))
                finish()
            }
            it.what == LOGIN_ERROR_PHONE_OR_PASSWORD -> showShortToast("手机号或密码错误")
            it.what == LOGIN_ERROR_LOCKED -> showShortToast("账户已锁定,请修改密码")
            it.what == LOGIN_ERROR_NOT_FOUND -> showShortToast("帐号不存在")
            else -> return@Callback false
        }
        true
    })

    /**
     * Created on first use, so the web request object is built only when a code or login request
     * is made.
     */
    val ssoService: ISingleSignOn by lazy {
        mwKeyApp.getWebRequest(ISingleSignOn::class.java, "https://sso.example/SuperKeySSOServiceManage/")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // The dialog is shown before its window content is replaced, so the custom layout goes
        // into the window that show() has already set up; tapping the dismiss text cancels it.
        if (intent.getBooleanExtra("kickedByOtherClient", false)) {
            val dlg = AlertDialog.Builder(this)
                    .create()
            dlg.show()
            val w = dlg.window!!
            w.setContentView(R.layout.im_other_devices)
            val text = w.findViewById<TextView>(R.id.im_other_dismiss)
            text.setOnClickListener {
                dlg.cancel()
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume and builds a new LoginFragment each time, so the login screen is
        // shown again whenever the activity comes back.
        displayLogin(true)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    fun displayLogin(first: Boolean) {
        val loginFailed = intent.getBooleanExtra("LoginFailed", false);
        val fragment = LoginFragment()
        if (loginFailed) {
            val bundle = Bundle()
            bundle.putBoolean("LoginFailed", loginFailed)
            fragment.arguments = bundle
        }
        // The first display passes a null tag and later ones pass "login"; the LoginFailed flag
        // comes from the activity's intent, not from earlier fragment state.
        changeFragment(if (first) null else "login", fragment)
    }

    fun displayRegister() {
        changeFragment("register", RegisterFrament())
    }

    fun displayAgreement() {
        val frag = WebPageFragment()
        val b = Bundle()
        b.putString("Url", "http://www.agreement.example/main/superKey/service_cityLife.htm")
        frag.arguments = b
        changeFragment("agreement", frag)
    }

    fun displayForgetPassword() {
        changeFragment("forget", ForgetPasswordFragment())
    }

    fun checkMobilePhone(phone: String): Boolean {
        return REGEX_MOBILE.matches(phone)
    }

    /**
     * The Retrofit call is enqueued, so the caller's callback receives the response or the failure
     * asynchronously.
     */
    fun requestCode(phone: String, flag: Int, callback: Callback<Map<String, Any?>>) {
        val call = ssoService.getVerification(phone, flag)
        call.enqueue(callback)
    }

    fun requestLogin(phone: String, pwd: String): Unit {
        var uid = WKeyUtils.uniqueId(this) + phone
        // Keeps only the last 40 characters of the device id followed by the phone number, so the
        // phone's digits end the identifier.
        uid = uid.substring(uid.length - 40, uid.length)
        // Falls back to the loopback address when the app has no current network address.
        val call = ssoService.ssoioslogin(phone, pwd, mwKeyApp.currentInetAddress?.hostAddress ?: "127.0.0.1", 1, uid)
        call.subscribeOn(Schedulers.io())
                .map {
                    // only the result code is logged; the response carries the session key
                    Log.i(WelcomeActivity::class.java.simpleName, "" + it["result"])
                    val res = it.get("result")  // 1 正常, 2 密码错误, 3 账号锁定, 4 帐号不存在
                    // A missing or non-numeric result ends in the error consumer and is reported
                    // as the generic login failure.
                    if (res !is Number) {
                        throw java.lang.IllegalArgumentException("无效的返回结果.")
                    }
                    when (res.toInt()) {
                        1 -> it
                        2 -> throw UserArgumentException()
                        3 -> throw UserLockedException()
                        4 -> throw UserNotFoundException()
                        else -> throw RuntimeException("登录失败!")
                    }
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { res ->
                    val ssoKey = res["secretKey"] as String
                    // Runs on the main thread; the account is saved before the broadcast, so
                    // receivers can already read the new account.
                    mwKeyApp.let {
                        it.account = Account().apply {
                            userName = phone
                            password = pwd
                            this.ssoKey = ssoKey
                            nickname = res["nickname"] as String?
                            passwordMd5 = res["passwordMd5"] as String?
                            uniqueId = uid
                        }
                        wKeyApp.localBroadcastManager.sendBroadcast(Intent("com.torroto.citylife.ACTION_LOGIN"))
                        // The messaging login uses the same phone, password and nickname as the
                        // SSO login.
                        MyIM.getInstance(this@WelcomeActivity, this@WelcomeActivity).login(phone, pwd, res["nickname"] as String?)
                        val i = Intent(this@WelcomeActivity, HomeActivity::class.java)
                        i.putExtra("isLogin", "1")
                        startActivity(i)
                        finish()
                    }
                }, Consumer {
                    // Matches the exact exception class, so a subclass of these exceptions, or any
                    // other error, falls through to LOGIN_ERROR.
                    val ec = it.javaClass
                    val msg = when (ec) {
                        UserArgumentException::class.java -> LOGIN_ERROR_PHONE_OR_PASSWORD
                        UserLockedException::class.java -> LOGIN_ERROR_LOCKED
                        UserNotFoundException::class.java -> LOGIN_ERROR_NOT_FOUND
                        else -> LOGIN_ERROR
                    }
                    // The message goes through the handler, so the toast is shown on the handler's
                    // thread and not on the thread that reported the error.
                    Message.obtain(handler, msg).sendToTarget()
                })

    }

    /**
     * Refreshes the bound communities for the stored account; both callbacks are delivered on an
     * IO scheduler.
     */
    private fun requestBindedCommunities() {
        account = mwKeyApp.account
        account?.let { u ->
            ssoService.getBindCommunitys(u.userName).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            Consumer<BindedCommunitiesResult> { bind ->
                                if (bind.code == 1) {
                                    wKeyApp.bindedHouses = bind.communities
                                    // The same list is stored twice: once as received and once
                                    // cast to Community.
                                    wKeyApp.bindedCommunities = bind.communities.map { it as Community }.toList()
                                    // Marks whether the current community is still among the bound
                                    // ones; if it is not, the first bound community becomes
                                    // current.
                                    var isHaveFlag = 0 //0 为没有 1为有
                                    wKeyApp.bindedCommunities?.let { communities ->
                                        communities.forEach {
                                            if (wKeyApp.currentCommunity.code.equals(it.code)) {
                                                isHaveFlag = 1
                                            }
                                        }
                                        if (isHaveFlag == 0) {
                                            wKeyApp.currentCommunity = wKeyApp.bindedCommunities!![0]
                                            Log.i("currentCommunity", "小区名称11111：" + wKeyApp.currentCommunity.name)
                                        }
                                    }

                                    Log.i("currentCommunity", "小区名称：" + wKeyApp.currentCommunity.name)
                                }
                            },
                            RequestErrorConsumer(u)
                    )
        }
    }

    /**
     * Returns an unstarted task; the value passed to execute is the countdown length in seconds,
     * and the button is re-enabled and relabelled when the task ends.
     */
    fun toggleCodeButtonTask(codeButton: Button): AsyncTask<Int, Int, Void> {
        return object : AsyncTask<Int, Int, Void>() {
            override fun onPostExecute(result: Void?) {
                codeButton.text = "验证码"
                codeButton.isEnabled = true
            }

            override fun onProgressUpdate(vararg values: Int?) {
                val v = values[0]
                codeButton.text = "${v}s"
            }

            override fun doInBackground(vararg params: Int?): Void? {
                // A null start value falls back to 30 seconds; a negative one skips the countdown
                // and resets the button at once.
                var t = params[0] ?: 30
                if (t >= 0)
                    do {
                        publishProgress(t)
                        Thread.sleep(1000L)
                    } while (t-- != 0)
                return null
            }
        }
    }
}
