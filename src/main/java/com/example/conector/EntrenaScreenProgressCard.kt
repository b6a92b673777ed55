/*
 * Shows a lazy list card on progress towards the next level, drawn on the primary container
 * colour. It states how many trainings remain and which level comes next, then a bar filled by the
 * share of ENTRENOS_POR_NIVEL already done. A fixed note closes the card. Both values come in
 * through the constructor, so nothing is read or kept here.
 */
package com.example.conector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class EntrenaScreenProgressCard(private val faltan: Int, private val nivel: Int) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    // The next level is shown as nivel + 1, so nivel 3 reads "nivel 4".
                    Text(
                        "Faltan $faltan entrenamientos para subir al nivel ${nivel + 1}",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    // Share of the 12 trainings per level already done
                    val progress = remember(faltan) { (ENTRENOS_POR_NIVEL - faltan) / ENTRENOS_POR_NIVEL.toFloat() }
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                    )
                    Text(
                        "El nivel sube solo a medida que entrenas y no tiene techo: tu cuerpo se adapta sin lastimarte.",
                        modifier = Modifier.padding(top = 10.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
