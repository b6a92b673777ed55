/*
 * Button label for a task row: meal tasks read "Registrar", and every other task reads "Hecho".
 */
package com.example.conector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class TaskButtonLabel(private val task: Task) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (esComida(task.tipo)) "Registrar" else "Hecho")
    }
}
