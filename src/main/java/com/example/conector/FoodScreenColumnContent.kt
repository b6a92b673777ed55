/*
 * Builds the "add food" panel: the user picks a meal chip, searches for a food, sets a portion in
 * grams and saves an entry with its computed calories. The class keeps no state of its own; every
 * value lives in the MutableState objects passed in, so reading them during composition is what
 * makes the panel redraw. The panel has two modes chosen by whether a food is selected: search
 * mode lists local matches and, on request, online results. Portion mode shows the calorie total
 * and saves the entry, then clears the selection and query to return to search mode.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * All screen state is hoisted into these holders, so the caller owns it and can reset or read it.
 * The same `selectedState`, `queryState` and `onlineState` are shared between the two modes and
 * are what switches between them.
 */
class FoodScreenColumnContent(
    private val local: List<Alimento>,
    private val scope: CoroutineScope,
    private val comidaState: MutableState<Comida>,
    private val selectedState: MutableState<Alimento?>,
    private val queryState: MutableState<String>,
    private val onlineState: MutableState<List<Alimento>?>,
    private val gramsState: MutableState<String>,
    private val searchingState: MutableState<Boolean>,
    private val usdaKeyState: MutableState<String>,
    private val dbStatusState: MutableState<String?>,
    private val context: Context,
    private val dbVersionState: MutableIntState,
    private val itemsState: MutableState<List<Registro>>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller inside a Column renders it by
     * invoking the instance. It still wraps everything in its own padded Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Agregar comida", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One chip per Comida constant. The chip whose value equals the current
                        // `comidaState` shows as selected, and tapping one replaces it, so exactly
                        // one meal is active at a time.
                        Comida.values().forEach { c ->
                            FilterChip(
                                selected = comidaState.value == c,
                                onClick = { comidaState.value = c },
                                label = { Text("${c.emoji} ${c.titulo}") },
                            )
                        }
                    }

                    // Captured once per composition, so the portion branch below works on a
                    // non-null value without re-reading state.
                    val sel = selectedState.value
                    if (sel == null) {
                        // Buscar: primero en la base local; en internet solo al pulsar.
                        OutlinedTextField(
                            value = queryState.value,
                            onValueChange = { queryState.value = it; onlineState.value = null },
                            label = { Text("📖") },
                            leadingIcon = { Text("🔎") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Only the first eight entries of `local` are drawn, however many it
                        // holds.
                        local.take(8).forEach { a -> FoodRow(a) { pickFood(selectedState, gramsState, onlineState, a) } }
                        // The hint appears only when something was typed and `local` is empty;
                        // with a blank query nothing is shown.
                        if (queryState.value.isNotBlank() && local.isEmpty()) {
                            Text("No está en tu base.", style = MaterialTheme.typography.bodySmall)
                        }
                        // Búsqueda en línea (Open Food Facts y USDA), opt-in: fetch sólo bajo clic.
                        val long = queryState.value.trim().length >= 3
                        // The online part appears only when the trimmed query has at least three
                        // characters. For example, " ar " trims to "ar" and shows nothing.
                        if (long) {
                            val online = onlineState.value
                            // The order of cases matters. A running search shows the progress bar
                            // first, which hides the button and prevents a second launch. Null
                            // means no search has run for this query, because editing the query
                            // resets `onlineState` to null. An empty list means a search ran and
                            // found nothing or failed.
                            when {
                                searchingState.value -> LinearProgressIndicator(Modifier.fillMaxWidth())
                                online == null -> {
                                    TextButton(onClick = {
                                        searchingState.value = true
                                        scope.launch {
                                            try {
                                                // Clears any message from an earlier search before
                                                // the new request starts.
                                                dbStatusState.value = null
                                                val p = buscarOnline(queryState.value.trim(), usdaKeyState.value)
                                                // On a non-OK status the summary is shown and the
                                                // list is set to empty rather than null. This moves
                                                // the UI to the "no results" case instead of showing
                                                // the search button again.
                                                if (p.status != DbStatus.OK) {
                                                    dbStatusState.value = dbSummary(p)
                                                    onlineState.value = emptyList()
                                                } else {
                                                    // DbStatus.OK: there is something to list, and
                                                    // dbSummary warns of any source that failed.
                                                    val online = p.alimentos
                                                    onlineState.value = online
                                                    dbStatusState.value = dbSummary(p)
                                                    // A successful search with no foods replaces the
                                                    // summary with a hint to search in English.
                                                    if (online.isEmpty()) {
                                                        dbStatusState.value = "Sin coincidencias en internet. Alimentos genéricos: búscalos en inglés."
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                // Any exception ends in the same empty-list state as
                                                // a failed status, with a fixed message.
                                                dbStatusState.value = "No pude consultar internet ahora. Si es un alimento genérico, realiza en inglés lo que esperas para cargar la base local."
                                                onlineState.value = emptyList()
                                            } finally {
                                                // Runs on success and failure alike, so the progress
                                                // bar never stays on after the coroutine finishes.
                                                searchingState.value = false
                                            }
                                        }
                                    }) { Text("🔎 ${queryState.value}") }
                                    Text(
                                        "Busca en Open Food Facts (español, productos) y USDA (inglés, alimentos genéricos: banana, rice, chicken).",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Shows the message stored by the search when there is one,
                                // otherwise a default text.
                                online.isEmpty() -> {
                                    Text(
                                        dbStatusState.value ?: "No encontré resultados en internet. Si es un alimento genérico, prueba en inglés.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                else -> {
                                    Text("De internet (al elegir uno se guarda para usarlo sin conexión):",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium)
                                    // Warnings from the summary appear above the results even when
                                    // the search returned foods.
                                    dbStatusState.value?.let { msg -> Text(msg, color = WarnColor, style = MaterialTheme.typography.bodySmall) }
                                    online.forEach { a ->
                                        FoodRow(a) {
                                            // Se guarda en la base local para usarlo sin conexión.
                                            guardarAlimentoExtra(context, a)
                                            // The counter is bumped right after the save call, so
                                            // anything reading this version state gets a new
                                            // value.
                                            dbVersionState.intValue++
                                            pickFood(selectedState, gramsState, onlineState, a)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Text(sel.nombre, style = MaterialTheme.typography.titleMedium)
                        // The kcal value is per 100 g, which is the base of the total computed
                        // below.
                        Text("${sel.kcal100.fmt()} kcal por cada 100 g",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Porción sugerida, si difiere de 100 g.
                            if (sel.porcion.isNotBlank() && sel.porcionG != 100.0) {
                                FilterChip(
                                    selected = gramsState.value == sel.porcionG.fmt(),
                                    onClick = { gramsState.value = sel.porcionG.fmt() },
                                    label = { Text("🍽️ ${sel.porcion}") },
                                )
                            }
                            // Marked selected only when the field text is exactly "100". For
                            // example, typing "100.0" leaves it unmarked.
                            FilterChip(
                                selected = gramsState.value == "100",
                                onClick = { gramsState.value = "100" },
                                label = { Text("100 g") },
                            )
                        }
                        OutlinedTextField(
                            value = gramsState.value,
                            onValueChange = { gramsState.value = it },
                            label = { Text("Porción (g)") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A decimal comma is accepted: "12,5" becomes 12.5. Text that does not
                        // parse gives null.
                        val g = gramsState.value.replace(',', '.').toDoubleOrNull()
                        // The total scales kcal per 100 g to the portion and rounds it. For
                        // example, 250 kcal/100 g at 30 g gives 250*30/100 = 75 kcal. It is null
                        // whenever the grams are null.
                        val total = g?.let { (sel.kcal100 * it / 100).roundToInt() }
                        // A dash stands in for the total while the grams field does not parse.
                        Text(if (total != null) "$total kcal" else "—", color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            // Clears only the selection. The query and online results stay, so the
                            // previous search list shows again.
                            TextButton(onClick = { selectedState.value = null }) { Text("← otro", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            Button(
                                onClick = {
                                    if (g != null && total != null) {
                                        // The saved name joins the food name and the formatted
                                        // grams, and the total computed above is saved as the
                                        // calories.
                                        agregarRegistroAsync(
                                            context = context,
                                            scope = scope,
                                            items = itemsState,
                                            comida = comidaState,
                                            nombre = "${sel.nombre} · ${g.fmt()} g",
                                            kcal = total,
                                        )
                                    }
                                    selectedState.value = null
                                    queryState.value = ""
                                },
                                enabled = g != null && g > 0,
                            ) { Text("Agregar") }
                        }
                    }

        }
    }
}
