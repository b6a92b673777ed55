package com.example.conector

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SnackbarEntrenoAction(
    private val subio: Boolean,
    private val context: Context,
    private val snackbar: SnackbarHostState
) {

    suspend operator fun invoke() {
        // Saving on IO finishes before the snackbar appears; its Result is ignored, so the message
        // shows even if saving fails.
        withContext(Dispatchers.IO) {
            SaveDoneTasksAction(context)()
        }
        val mensaje = if (subio) "¡Subiste de nivel! 💪" else "¡Bien! Entrenamiento registrado"
        snackbar.showSnackbar(mensaje)
    }
}

/** Registra en la agenda el entrenamiento de hoy y avisa si se subió de nivel. */
suspend fun SnackbarHostState.showSavedSnackbar(subio: Boolean, context: Context) =
    SnackbarEntrenoAction(subio, context, this)()
