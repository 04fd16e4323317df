/*
 * Marks the shopping tab as selected each time this web-view screen resumes.
 */
package com.torroto.citylife

import com.torroto.citylife.widget.WIconicsDrawableTextView

class ShoppingActivity : WebViewActivity() {

    override fun onPostResume() {
        super.onPostResume()
        findViewById<WIconicsDrawableTextView>(R.id.shopping).isSelected = true
    }
}
