package com.torroto.citylife

import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * The first-run guide: once left, the app starts on the login screen; LoginFailed is passed on.
 */
class GuideActivity : WKeyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<View>(R.id.enter).setOnClickListener {
            mWKeyApp.isFirstLoad = false
            startActivity(Intent(this, WelcomeActivity::class.java)
                    .putExtra("LoginFailed", intent.getBooleanExtra("LoginFailed", false)))
            finish()
        }
    }
}
