/*
 * Click action that starts the activity taskIntent builds for a task's app, and does nothing when
 * taskIntent returns null.
 */
package com.example.conector

import android.content.Context
import android.content.Intent

class OpenTaskAppAction(
    private val context: Context,
    private val task: Task
) : () -> Unit {
    override fun invoke() {
        taskIntent(context, task.app)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
