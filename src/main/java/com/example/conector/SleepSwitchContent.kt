/*
 * Works like the alarm switch for sleep. It shows sleepOn through readSleep, and on each toggle
 * writes the new value to that state and then to Prefs. It is the same sleepOn that
 * SleepTimesContent checks before showing the times row.
 */
package com.example.conector

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Interruptor de sueño: refleja el estado y lo persiste al tocar. */
internal class SleepSwitchContent(
    private val context: Context,
    private val sleepOn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val on = SleepCardContent.readSleep(sleepOn)
        val onCheckedChange = remember(context) {
            { value: Boolean ->
                SleepCardContent.writeSleep(sleepOn, value)
                Prefs.setSleepOn(context, value)
            }
        }
        Switch(checked = on, onCheckedChange = onCheckedChange)
    }
}
