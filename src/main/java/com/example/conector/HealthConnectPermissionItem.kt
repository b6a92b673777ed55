/*
 * Shows a single PermissionRow for Health Connect inside a settings column. The row's state comes
 * from healthOn, and onConnectHealth is passed in as its action.
 */
package com.example.conector

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Fila de permiso de Health Connect dentro de la tarjeta de ajustes.
class HealthConnectPermissionItem(
    private val onConnectHealth: () -> Unit,
    private val healthOn: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading healthOn.value here makes the row recompose when that state flips. The arguments
        // are positional, so their order must match PermissionRow's parameters.
        PermissionRow(
            Icons.Rounded.Favorite,
            "Health Connect",
            "Ejercicio, calorías, peso y estatura",
            healthOn.value,
            onConnectHealth
        )
    }
}
