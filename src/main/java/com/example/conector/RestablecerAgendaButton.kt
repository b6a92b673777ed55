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
    private val c: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val v: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() =
        TextButton(
            onClick = {
                Agenda.restablecer(c)
                v.intValue++
                scope.launch { restablecerSnackbar(snack) }
            }
        ) { Text("Restablecer sugeridos") }
}
