/*
 * Finishes itself as soon as it is created, without showing any content.
 */
package com.torroto.citylife

import android.app.Activity
import android.os.Bundle

class ExitActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
