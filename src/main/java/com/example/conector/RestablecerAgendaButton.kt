/*
 * Shows a text button that resets the suggested agenda and increments a shared version counter. It
 * then shows a confirmation snackbar in the given coroutine scope.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RestablecerAgendaButton(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val version: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() =
        TextButton(
            onClick = {
                Agenda.restablecer(context)
                version.intValue++
                scope.launch { restablecerSnackbar(snackbar) }
            }
        ) { Text("Restablecer sugeridos") }
}
