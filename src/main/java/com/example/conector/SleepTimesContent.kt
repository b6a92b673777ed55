/*
 * Renders the sleep item: a list row with a bedtime icon and the sleep switch, followed by a row
 * of start and end time fields while sleepOn reads true. Each field always writes the typed text
 * into its own state, but saves it to Prefs only when parseHora returns non-null, and stores it
 * trimmed. A field shows its error outline whenever parseHora returns null for its current text.
 * So Prefs keeps the last accepted time while the field shows exactly what was typed.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Ítem "Dormir": interruptor on/off y, si está activo, horas de inicio y fin.
 * Las horas solo se guardan en `Prefs` cuando son válidas; si no, el campo se marca con error. */
internal class SleepTimesContent(
    private val context: Context,
    private val sleepOn: MutableState<Boolean>,
    private val inicio: MutableState<String>,
    private val fin: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ListItem(
            headlineContent = { Text("Dormir") },
            supportingContent = { Text("Horas reales de tu noche: alimentan el sueño profundo con demo.") },
            leadingContent = { Icon(Icons.Outlined.Bedtime, null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { SleepSwitchContent(context, sleepOn)() },
            colors = transparentItem,
        )
        // When sleep is off, the fields leave composition entirely. inicio and fin still hold
        // their text, so that text reappears when sleep is switched back on.
        if (SleepCardContent.readSleep(sleepOn)) {
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                val iniVal = SleepCardContent.readInicio(inicio)
                // The error is recomputed from the text on every recomposition. A half-typed entry
                // stays marked until it parses, then clears with no further action.
                val iniErr = parseHora(SleepCardContent.readInicio(inicio)) == null
                val onInicioChange = remember(context) {
                    { value: String ->
                        SleepCardContent.writeInicio(inicio, value)
                        // Trimming applies only to the saved copy. The state keeps the raw text,
                        // so surrounding spaces stay visible in the field.
                        if (parseHora(value) != null) Prefs.setSleepStart(context, value.trim())
                    }
                }
                OutlinedTextField(
                    value = iniVal,
                    onValueChange = onInicioChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("Inicio") },
                    isError = iniErr,
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                val finVal = SleepCardContent.readFin(fin)
                val finErr = parseHora(SleepCardContent.readFin(fin)) == null
                val onFinChange = remember(context) {
                    { value: String ->
                        SleepCardContent.writeFin(fin, value)
                        // Same rule as the start time: an end time that does not parse updates the
                        // field but leaves the previously saved end time in Prefs.
                        if (parseHora(value) != null) Prefs.setSleepEnd(context, value.trim())
                    }
                }
                OutlinedTextField(
                    value = finVal,
                    onValueChange = onFinChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("Fin") },
                    isError = finErr,
                    singleLine = true,
                )
            }
        }
    }
}
