/*
 * Shows one agenda event from a lazy list as a clickable rounded card. The event's headline,
 * overline, supporting and leading parts fill one list item, and tapping the card writes that
 * event into the shared editando state.
 */
package com.example.conector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class AgendaItemContent(
    private val items: List<Evento>,
    private val editando: MutableState<Evento?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; the click lambda captures this event, so a tap stores
        // the event shown when the card was composed.
        val e = items[index]
        Card(
            modifier =
                Modifier.clickable { editando.value = e },
            shape = RoundedCornerShape(16.dp),
        ) {
            ListItem(
                headlineContent = {
                    EventoHeadline(e)
                },
                overlineContent = {
                    EventoOverline(e)
                },
                supportingContent = {
                    EventoSupporting(e)
                },
                leadingContent = {
                    EventoLeading(e)
                },
                colors =
                    ListItemDefaults.colors(
                        containerColor =
                            Color.Transparent
                    ),
            )
        }
    }
}
