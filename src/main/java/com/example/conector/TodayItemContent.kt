/*
 * Draws the task at index i of today's list as a TaskCard with its done flag and three actions:
 * open the task's app, click, and unmark. Each action object is remembered, so recompositions
 * reuse it until one of its keys changes. The click and unmark actions bump the shared reload
 * counter after they act.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class TodayItemContent(
    private val items: List<Task>,
    private val context: Context,
    private val onIrAComida: () -> Unit,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val reload: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val task = items[i]
        // Read from Prefs during composition rather than held in Compose state.
        val done = Prefs.isDone(context, task)
        val openApp = remember(context, task) { OpenTaskAppAction(context, task) }
        val onClick = remember(task, context, onIrAComida, scope, snackbar) {
            TodayTaskClick(task, context, onIrAComida, scope, reload, snackbar)
        }
        val onUnmark = remember(context, task) { TodayTaskUnmark(context, task, reload) }
        TaskCard(
            task,
            done,
            openApp,
            onClick,
            onUnmark
        )
    }
}
