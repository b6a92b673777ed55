/*
 * Builds the alarm card. It seeds a local alarma state from Prefs and passes it to
 * AlarmaItemContent. Its companion's readAlarma and writeAlarma are how AlarmaSwitchContent gets
 * and sets that state.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** Tarjeta con el interruptor "Despertarme con alarma"; el estado inicial sale de `Prefs`. */
internal class AlarmaCardContent(private val context: Context) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember has no key, so Prefs is read only on the first composition of this item. Later
        // changes reach Prefs through the switch callback, which keeps the two in step.
        val alarma = remember { mutableStateOf(Prefs.alarmaOn(context)) }
        Card(shape = RoundedCornerShape(20.dp)) {
            with(AlarmaItemContent(context, alarma)) { invoke() }
        }
    }

    companion object {
        fun readAlarma(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        fun writeAlarma(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }
    }
}
