/*
 * Draws an event as one list item inside a column scope, with the same four slots as the agenda
 * card but no click handling.
 */
package com.example.conector

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class EventoCardContent(private val e: Evento) {
    @Composable
    operator fun ColumnScope.invoke() {
        ListItem(
            headlineContent = { EventoHeadline(e) },
            overlineContent = { EventoOverline(e) },
            supportingContent = { EventoSupporting(e) },
            leadingContent = { EventoLeading(e) },
            colors =
                ListItemDefaults.colors(Color.Transparent),
        )
    }
}
