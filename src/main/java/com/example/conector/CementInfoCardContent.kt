/*
 * Shows a fixed card of Spanish instructions for making cement weights, followed by a button that
 * passes a YouTube search query to abrir together with the held Context. The Context is the only
 * state the class keeps, and only the button uses it. invoke draws a padded Column with a title,
 * one bulleted text block and the button, spaced 6 dp apart.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CementInfoCardContent(
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Haz tus pesas de cemento",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The bullets are joined with + into a single string, and every bullet except the last
            // ends in a newline, so they render as one Text with line breaks. All the weights
            // follow from the first rule of about 2 kg per litre: two 4 L buckets give 2 × 8 = 16
            // kg.
            Text(
                "• Mezcla 1 parte de cemento por 3 de arena, con agua hasta que quede espesa.\n" +
                    "• 1 litro de mezcla pesa unos 2 kg: botella de 1 L ≈ 2 kg, de 2 L ≈ 4 kg, balde de 4 L ≈ 8 kg.\n" +
                    "• Mancuernas: 2 botellas de 1 L en un tubo de PVC de 30 cm ≈ 4 kg cada una.\n" +
                    "• Barra: 2 baldes de 4 L en un tubo de 1.2 m ≈ 16 kg (empieza llenándolos a la mitad).\n" +
                    "• Deja secar 3 días, pésalas en tu balanza y cubre con cinta. No las uses si se agrietan.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The query is built and opened only when the button is clicked, never while the card
            // is composing.
            FilledTonalButton(
                onClick = {
                    abrir(
                        context,
                        youtubeBusqueda("como hacer pesas de cemento caseras"),
                    )
                },
                content = { Text("Buscar vídeo en YouTube") },
            )
        }
    }
}
