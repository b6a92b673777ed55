/*
 * Renders the backup card's contents inside a caller's Column: a list item that describes the
 * backup, then a row with an export button and a restore button. The class holds only the two
 * callbacks. Invoking it with a ColumnScope draws the body, and each click runs its callback
 * unchanged, so the caller decides what exporting and restoring actually do.
 */
package com.example.conector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Cuerpo de la tarjeta de respaldo: exportar a un archivo o restaurar desde uno. */
internal class SettingsCardBody(
    private val onExport: () -> Unit,
    private val onRestore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ListItem(
            headlineContent = { Text("Respaldo") },
            supportingContent = { Text("Guarda en un archivo tus ajustes, tu agenda y tus alimentos, o restáuralos desde uno.") },
            leadingContent = { Icon(Icons.Rounded.Backup, null, tint = MaterialTheme.colorScheme.primary) },
            colors = transparentItem,
        )
        // The row has no top padding, so the buttons sit directly under the list item, with 16 dp
        // at the sides and bottom and 8 dp between them.
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilledTonalButton(onClick = onExport) { Text("Exportar") }
            OutlinedButton(onClick = onRestore) { Text("Restaurar") }
        }
    }
}
