/*
 * Shows a verification result's message as a snackbar and suspends until the snackbar is
 * dismissed.
 */
package com.example.conector

import androidx.compose.material3.SnackbarHostState

internal suspend fun showVerifySnackbar(snackbar: SnackbarHostState, result: VerifyResult) {
    snackbar.showSnackbar(result.message)
}
