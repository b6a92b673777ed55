/*
 * Builds two items for a lazy list on the training screen: a rounded Card that wraps
 * EntrenaCardContent, and an ElevatedCard for today's workout taken from an Entrenamiento. Both
 * need a LazyItemScope, and both share the caller's MutableIntState version. Each save action
 * first writes through Entreno and then increments version, so anything that reads the counter
 * recomposes. EntrenoDeHoyContent also receives a CoroutineScope and a SnackbarHostState from the
 * caller, which it uses to show the saved message after the day is marked as done.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EntrenaItemContent(
    private val meta: MetaEjercicio,
    private val context: Context,
    private val version: MutableIntState,
    private val lugar: Lugar,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A new EntrenaCardContent is built on every composition and invoked right away with the
        // Card's ColumnScope (this). The same four values are passed through unchanged.
        Card(
            shape = RoundedCornerShape(20.dp),
            content = { EntrenaCardContent(
                meta = meta,
                context = context,
                version = version,
                lugar = lugar
            )(this) },
        )
    }
}

class EntrenoDeHoyContent(
    private val entreno: Entrenamiento,
    private val context: Context,
    private val hechoHoy: Boolean,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val version: MutableIntState
) {
    /**
     * This is an extension operator on LazyItemScope, so callers invoke it with a LazyItemScope
     * receiver already in scope, such as inside an item { } block, instead of passing the scope as
     * an argument.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Rest days get the bedtime icon and all other days get the fitness icon. The
                    // icon is decorative, so contentDescription is null.
                    Icon(
                        if (entreno.descanso) Icons.Rounded.Bedtime else Icons.Rounded.FitnessCenter,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(entreno.titulo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
                Spacer(Modifier.height(10.dp))
                Text(entreno.detalle, style = MaterialTheme.typography.bodyLarge)
                // The duration line is hidden when minutos is zero or negative, so a value of 0
                // shows nothing instead of "Unos 0 min".
                if (entreno.minutos > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Unos ${entreno.minutos} min",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // A blank or whitespace-only busqueda hides the video button, so a search is never
                // opened without query text.
                if (entreno.busqueda.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = {
                        context.abrir(youtubeBusqueda(entreno.busqueda))
                    }) { Text("Buscar vídeo en YouTube") }
                }
                // Rest days show no completion control at all. On other days, the caller-supplied
                // hechoHoy chooses between the done badge and the button.
                if (!entreno.descanso) {
                    Spacer(Modifier.height(8.dp))
                    if (hechoHoy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = goodColor)
                            Spacer(Modifier.width(8.dp))
                            Text("¡Entrenamiento de hoy hecho!", color = goodColor, fontWeight = FontWeight.SemiBold)
                        }
                    } else {
                        // Completion is saved first, then version is bumped even when subio is false,
                        // so anything reading it recomposes. The snackbar runs in scope so the
                        // click handler doesn't wait on it.
                        Button(
                            onClick = {
                                val subio = Entreno.completarHoy(context)
                                version.intValue += 1
                                scope.launch { snackbar.showSavedSnackbar(subio, context) }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Marcar entrenamiento de hoy como hecho") }
                    }
                }
            }
        }
    }
}
