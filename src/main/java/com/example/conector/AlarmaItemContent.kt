/*
 * Lays out the alarm row inside a column: a microphone icon, a title and explanation, and a
 * trailing switch. The switch gets the caller's alarma state, so toggling it recomposes anything
 * else that reads that state.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Fila de la tarjeta de alarma: ícono, texto e interruptor. */
internal class AlarmaItemContent(
    private val context: Context,
    private val alarma: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A new AlarmaSwitchContent is built each time the trailing slot composes. It holds only
        // references to context and alarma, so recreating it loses nothing.
        ListItem(
            headlineContent = { Text("Despertarme con alarma") },
            supportingContent = { Text("Triple vibración + voz. Se cancela con doble toque en la cara.") },
            leadingContent = { Icon(Icons.Outlined.Mic, null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { AlarmaSwitchContent(context, alarma)() },
            colors = transparentItem,
        )
    }
}
