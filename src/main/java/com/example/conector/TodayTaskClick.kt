/*
 * Handles a tap on a today task. A meal task whose meal is not logged yet opens the meal screen;
 * every other tap verifies the task, bumps reload and reports the result.
 */
package com.example.conector

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TodayTaskClick(
    private val task: Task,
    private val context: Context,
    private val onIrAComida: () -> Unit,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        if (esComida(task.tipo)) {
            // A meal task type that maps to no meal is checked as SNACK.
            if (!Nutricion.registrada(context, comidaDeTarea(task.tipo) ?: Comida.SNACK)) {
                onIrAComida()
                return
            }
        }
        val result = verifyTask(context, task)
        reload.intValue = reload.intValue + 1
        // showSnackbar is a suspend function, so it is launched in the given scope and not run
        // inside the click itself.
        scope.launch { showVerifySnackbar(snackbar, result) }
    }
}
