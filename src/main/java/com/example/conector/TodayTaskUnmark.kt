/*
 * Action that clears a task's done mark in Prefs by its key, then bumps reload so anything reading
 * it recomposes.
 */
package com.example.conector

import android.content.Context
import androidx.compose.runtime.MutableIntState

class TodayTaskUnmark(
    private val context: Context,
    private val task: Task,
    private val reload: MutableIntState
) : () -> Unit {
    override fun invoke() {
        Prefs.unmarkDone(context, task.key)
        reload.intValue = reload.intValue + 1
    }
}
