/*
 * Shows the login form and passes checked input to the host WelcomeActivity. The layout is
 * inflated in onCreateView. onResume runs on every resume: it first refills the fields from
 * account when the arguments carry LoginFailed, then attaches the click listeners again. A login
 * click checks the phone number through welcome.checkMobilePhone, then checks the password length,
 * and calls requestLogin only when both checks pass.
 */
package com.torroto.citylife

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class LoginFragment : WKeyFragment() {
    /**
     * The cast happens on first use, which is a click, so the fragment must be hosted by
     * WelcomeActivity or that click throws.
     */
    val welcome: WelcomeActivity by lazy {
        activity as WelcomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        if (arguments != null) {
            // The default of false means a missing key, like a false value, leaves the fields as
            // they are.
            if (arguments!!.getBoolean("LoginFailed", false)) {

                val phone = account.userName
                val password = account.password

                requireView().findViewById<EditText>(R.id.phone).setText(phone)
                requireView().findViewById<EditText>(R.id.password).setText(password)
            }
        }
        requireView().findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!welcome.checkMobilePhone(requireView().findViewById<EditText>(R.id.phone).text.toString())) {
                    showShortToast("请输入正确的手机号码")
                    return
                }
                // The length is counted in characters, so "12345" is rejected and "123456" is
                // accepted.
                if (requireView().findViewById<EditText>(R.id.password).text.length < 6) {
                    showShortToast("密码长度最小需要6位!")
                    return
                }
                // Both fields are read again at click time, so edits made after validation are not
                // possible between the check and this call.
                welcome.requestLogin(requireView().findViewById<EditText>(R.id.phone).text.toString(),
                        requireView().findViewById<EditText>(R.id.password).text.toString())
            }
        })
        requireView().findViewById<TextView>(R.id.register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                welcome.displayRegister()
            }
        })
        requireView().findViewById<TextView>(R.id.forget_password).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                welcome.displayForgetPassword()
            }
        })
    }
}
