/*
 * Lazy-list item that draws a card with 20dp rounded corners, whose body is a SettingsCardBody
 * wired to the export and restore callbacks.
 */
package com.example.conector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class SettingsCardItem(
    private val onExport: () -> Unit,
    private val onRestore: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(20.dp),
            content = { SettingsCardBody(onExport, onRestore)(this) }
        )
    }
}
