/*
 * Dialog button handler that restarts at WelcomeActivity in a cleared new task, then finishes the
 * receiver's HomeActivity and dismisses the dialog.
 */
package com.torroto.citylife

import android.content.DialogInterface
import android.content.Intent

class RestartWelcomeListener(private val receiver: HomeActivity.MessageReceiver) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(receiver.homeActivity.applicationContext, WelcomeActivity::class.java)
        // CLEAR_TASK needs NEW_TASK and leaves WelcomeActivity as the only activity in its task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        receiver.homeActivity.startActivity(intent)
        receiver.homeActivity.finish()
        dialog.dismiss()
    }
}
