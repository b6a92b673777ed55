/*
 * Shows the fixed confirmation message, suspending until the snackbar is dismissed, and returns
 * its result.
 */
package com.example.conector

import androidx.compose.material3.SnackbarHostState

suspend fun restablecerSnackbar(s: SnackbarHostState) =
    s.showSnackbar("Agenda sugerida restablecida")
