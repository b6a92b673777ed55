/*
 * Draws the alarm switch from the shared alarma state. On each toggle it updates that state first,
 * so the switch moves at once, and then saves the value through Prefs.
 */
package com.example.conector

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Interruptor de alarma: refleja el estado y lo persiste al tocar. */
internal class AlarmaSwitchContent(
    private val context: Context,
    private val alarma: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val on = AlarmaCardContent.readAlarma(alarma)
        // Keyed on context, so the same callback is kept across recompositions while the context
        // stays the same.
        val onCheckedChange = remember(context) {
            { value: Boolean ->
                AlarmaCardContent.writeAlarma(alarma, value)
                Prefs.setAlarmaOn(context, value)
            }
        }
        Switch(checked = on, onCheckedChange = onCheckedChange)
    }
}
