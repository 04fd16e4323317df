/*
 * Marks the calling tab as selected each time this web view screen resumes.
 */
package com.torroto.citylife

import com.torroto.citylife.widget.WIconicsDrawableTextView

class FirstActivity : WebViewActivity() {

    override fun onPostResume() {
        super.onPostResume()
        findViewById<WIconicsDrawableTextView>(R.id.calling).isSelected = true
    }
}
