/*
 * Builds one lazy-list card that counts loaded Alimento entries from online sources, lets the user
 * edit an optional USDA API key and shows two fixed hint texts. The key is held in usdaKey. Each
 * edit writes it first to that state and then to Prefs, so the visible field and the stored
 * preference stay in step. The count and the field both read MutableState values during
 * composition, so they redraw when alimentos or usdaKey change.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Scale
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.Card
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Tarjeta de la pantalla de comida con la clave opcional de USDA y un consejo sobre la balanza.
class FoodScreenCardItem(
    private val alimentos: MutableState<List<Alimento>>,
    private val context: Context,
    private val usdaKey: MutableState<String>,
) {
    /**
     * As an extension on LazyItemScope it can only be called from inside a lazy list item block,
     * which supplies the receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(shape = RoundedCornerShape(20.dp)) {
            // The count compares categoria with the two exact strings, case-sensitively, and skips
            // every other category. For example, three USDA, two Open Food Facts and four local
            // entries give a count of 5.
            ListItem(
                headlineContent = {
                    Text(
                        "Fuentes en línea",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                supportingContent = {
                    FoodScreenCountLabel(
                        count = alimentos.value.count { alimento ->
                            alimento.categoria == "Open Food Facts" ||
                                alimento.categoria == "USDA"
                        },
                        alimentos = alimentos
                    )
                },
                leadingContent = {
                    Icon(
                        Icons.Rounded.TravelExplore,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                },
                colors = transparentItem,
            )
            // Padding is applied only at the sides and bottom, so the key field starts right under
            // the ListItem.
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // remember(context) keeps the same change handler across recompositions until
                // context changes. The captured usdaKey is a constructor field of this object and
                // does not change.
                OutlinedTextField(
                    value = usdaKey.value,
                    onValueChange = remember(context) {
                        { value: String ->
                            val limpio = value.trim()
                            // The value is trimmed before it is stored. Spaces typed or pasted at
                            // either end disappear from the field at once, because the field shows
                            // usdaKey.value.
                            usdaKey.value = limpio
                            // The key is saved on every keystroke, not only when editing ends.
                            // Clearing the field therefore stores the cleared value as well.
                            Prefs.setUsdaKey(context, limpio)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clave de la API de USDA (opcional)") },
                    singleLine = true,
                )
                // The rate limits quoted here are fixed text. Nothing in this card checks or
                // enforces them.
                Text(
                    "Sin clave puedes buscar en USDA unas 10 veces por hora. " +
                        "Con una clave gratis (api.data.gov/signup) son 1.000.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Top alignment keeps the icon next to the first line when the tip wraps onto
                // several lines.
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    Icon(
                        Icons.Rounded.Scale,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Consejo: una balanza de cocina digital (5 kg, de 1 en 1 g) cuesta poco " +
                            "y hace que tus calorías sean exactas. Pesa la comida ya cocida.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
