/*
 * Builds the sleep card like the alarm card: it seeds sleepOn and the two hours from Prefs and
 * passes them to SleepTimesContent. Its companion's read and write functions are how
 * SleepTimesContent and SleepSwitchContent get and set that state.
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

/** Tarjeta "Dormir": interruptor y horas de la noche; el estado inicial sale de `Prefs`. */
internal class SleepCardContent(private val context: Context) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val sleepOn = remember { mutableStateOf(Prefs.sleepOn(context)) }
        val inicio = remember { mutableStateOf(Prefs.sleepStart(context)) }
        val fin = remember { mutableStateOf(Prefs.sleepEnd(context)) }
        Card(shape = RoundedCornerShape(20.dp)) {
            with(SleepTimesContent(context, sleepOn, inicio, fin)) { invoke() }
        }
    }

    companion object {
        fun readSleep(state: MutableState<Boolean>): Boolean = state.value
        fun writeSleep(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun readInicio(state: MutableState<String>): String = state.value
        fun writeInicio(state: MutableState<String>, value: String) { state.value = value }
        fun readFin(state: MutableState<String>): String = state.value
        fun writeFin(state: MutableState<String>, value: String) { state.value = value }
    }
}
