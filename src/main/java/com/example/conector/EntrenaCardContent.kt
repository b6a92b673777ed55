/*
 * Draws the settings part of the training card: a goal picker through FlowGoals, the current
 * goal's description, and a row of chips for where the user trains. Both controls follow the same
 * path: the chosen value is written through Entreno with the held Context, then the shared version
 * counter is incremented. The class does not store the selection itself. meta and lugar come from
 * the caller, so a newly picked goal or place shows as selected only once the caller recomposes
 * this class with the updated values.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EntrenaCardContent(
    private val meta: MetaEjercicio,
    private val context: Context,
    private val version: MutableIntState,
    private val lugar: Lugar,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FlowGoals(
                meta = meta,
                onMetaChange = {
                    Entreno.setMeta(context, it)
                    // Bumping the version makes the screen re-read the saved settings
                    version.intValue = version.intValue + 1
                },
            )
            Text(
                meta.desc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text("Dónde entrenas", style = MaterialTheme.typography.labelLarge)
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is built for each Lugar entry, in declaration order. Exactly one chip
                // is selected, because the non-null lugar is compared for equality with every
                // entry. Clicking the chip that is already selected still saves and still bumps
                // version.
                Lugar.entries.forEach { l ->
                    FilterChip(
                        selected = lugar == l,
                        onClick = {
                            Entreno.setLugar(context, l)
                            version.intValue = version.intValue + 1
                        },
                        label = { LugarChipLabel(l) },
                    )
                }
            }
        }
    }
}
