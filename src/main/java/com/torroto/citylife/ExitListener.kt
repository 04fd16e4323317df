/*
 * Dialog button handler that leaves the app: it starts ExitActivity in a cleared new task,
 * finishes the receiver's HomeActivity and dismisses the dialog.
 */
package com.torroto.citylife

import android.content.DialogInterface
import android.content.Intent

class ExitListener(private val receiver: HomeActivity.MessageReceiver) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val exit = Intent(receiver.homeActivity.applicationContext, ExitActivity::class.java)
        // NEW_TASK with CLEAR_TASK leaves ExitActivity alone in its task, and EXCLUDE_FROM_RECENTS
        // keeps it off the recents screen.
        exit.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        receiver.homeActivity.startActivity(exit)
        receiver.homeActivity.finish()
        dialog.dismiss()
    }
}
