/*
 * Stateless dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.torroto.citylife

import android.content.DialogInterface

object TipDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
