/*
 * Decides where the app goes at startup. With a stored SSO key it logs in again using the saved
 * phone and password; otherwise it waits one second and opens the guide on first load or the
 * welcome screen. The login request runs on an io thread, is checked in map, and returns to the
 * main thread. There, success stores a fresh Account, broadcasts a login action, logs into MyIM
 * and opens HomeActivity. Every branch finishes this activity after starting the next one.
 */
package com.torroto.citylife

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.torroto.citylife.common.WKeyUtils
import com.torroto.citylife.im.MyIM
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.model.Account

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SplashActivity : WKeyActivity() {

    /**
     * Created on first use, so the web request is built only when auto-login runs.
     */
    private val ssoService: ISingleSignOn by lazy {
        mWKeyApp.getWebRequest(
            ISingleSignOn::class.java,
            "https://sso.example/SuperKeySSOServiceManage/"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onPostResume() {
        super.onPostResume()
        //进行自动登录
        val account = mWKeyApp.account
        // Only the SSO key decides; the saved user name and password are used without further
        // checks.
        val SSOKey = account.ssoKey
        if (SSOKey != null) {
            val userName = account.userName
            val password = account.password
            requestLogin(userName, password)
        } else {
            // Posted on the app's handler, so routing happens 1000 ms later.
            mWKeyApp.handler.postDelayed({
                if (mWKeyApp.isFirstLoad) {
                    startActivity(Intent(this, GuideActivity::class.java))
                } else {
                    startActivity(Intent(this, WelcomeActivity::class.java))
                }
                finish()
            }, 1000)

        }
    }

    private fun requestLogin(mobilePhone: String, password: String) {
        // Last 40 characters of device id + phone number
        val unique =
            (WKeyUtils.uniqueId(this) + mobilePhone).let {
                // For example, a 32-character id plus an 11-digit phone gives 43 characters, and
                // the first 3 are dropped.
                it.substring(it.length - 40, it.length)
            }
        // A missing current address is sent as 127.0.0.1.
        val call = ssoService.ssoioslogin(
            mobilePhone,
            password,
            mWKeyApp.currentInetAddress?.hostAddress ?: "127.0.0.1",
            1, unique
        )

        //启动订阅监听线程
        call.subscribeOn(Schedulers.io())
            .map {
                // Subtracting the keys logs a copy of the reply without those two entries.
                Log.i("SplashActivity", (it - "secretKey" - "passwordMd5").toString())
                val result = it["result"]
                // Only a numeric result of 1 passes; any other number or a non-number throws,
                // which sends the chain to the error consumer below.
                if (result is Number) {
                    if (1 == result.toInt()) {
                        return@map it
                    } else {
                        throw  RuntimeException("${result}:登录失败!")
                    }
                } else throw IllegalArgumentException("无效的返回结果.")
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The secret key becomes the stored ssoKey, which the next start-up checks in
                    // onPostResume.
                    val ssoKey = it["secretKey"] as String
                    val account = Account()
                    account.userName = mobilePhone
                    account.password = password
                    account.ssoKey = ssoKey
                    account.nickname = it["nickname"] as String?
                    account.passwordMd5 = it["passwordMd5"] as String?
                    account.uniqueId = unique
                    // The account is replaced before the broadcast goes out.
                    mWKeyApp.account = account

                    wKeyApp.localBroadcastManager.sendBroadcast(Intent("com.torroto.citylife.ACTION_LOGIN"))
                    val im = MyIM.getInstance(this@SplashActivity, this@SplashActivity)
                    im.login(mobilePhone, password, it["nickname"] as String?)

                    //自动登录成功
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                },
                {
                    Log.w("SplashActivity", it.message, it)
                    // Failure routes like the no-key path, but without the delay and with
                    // LoginFailed set to true.
                    if (!mWKeyApp.isFirstLoad) {
                        val intent = Intent(this, WelcomeActivity::class.java)
                        intent.putExtra("LoginFailed", true)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, GuideActivity::class.java)
                        intent.putExtra("LoginFailed", true)
                        startActivity(intent)
                    }
                    finish()
                }

            )
    }

}
