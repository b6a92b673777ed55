/*
 * Shows two Compose screens: the agenda, which lists stored events and edits them in a dialog, and
 * a card that downloads, searches and browses an exercise library from wger. AgendaScreen reads
 * the events through Agenda and sorts them by parsed time. It reads them again whenever its own
 * version counter or the caller's recarga value changes. Every change goes through guardar, which
 * writes the whole list and then bumps the counter. BibliotecaCard loads its saved exercises when
 * it first appears, can download them again, and filters them through Biblioteca.buscar.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Pestaña Agenda: lista de eventos y editor de eventos.

@Composable
fun AgendaScreen(
    recarga: Int,
    snackbar: SnackbarHostState,
    onExportCsv: () -> Unit,
    onImportCsv: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is held as a state object, not only as a delegate, so the same counter can be passed to
    // RestablecerAgendaButton and also read here as version.
    val versionState = remember { mutableIntStateOf(0) }
    var version by versionState
    // Se vuelve a leer la agenda al guardar o cuando cambia la clave de recarga.
    val eventos = remember(version, recarga) {
        // Sorting uses the parsed time, not the raw string, and compareBy puts null keys first. An
        // event whose hora parseHora cannot read is therefore listed before every event with a
        // valid time.
        Agenda.eventos(context).sortedWith(compareBy { parseHora(it.hora) })
    }
    // Null means no dialog is open. A non-null value is the event being edited, or a blank
    // Evento() for a new one.
    var editando by remember { mutableStateOf<Evento?>(null) }

    // The list is written before version is bumped, so the remember block that the bump
    // invalidates reads the saved data back. Every add, edit, delete and clear on this screen
    // passes the complete new list through here.
    fun guardar(lista: List<Evento>) {
        Agenda.guardar(context, lista)
        version++
    }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Agenda", style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onExportCsv) { Icon(AppIcons.FileDownload, "CSV") }
                    IconButton(onClick = onImportCsv) { Icon(AppIcons.Upload, "Importar") }
                    // Whether the dialog treats this as new depends only on whether this Evento's
                    // id is already in the list.
                    FilledIconButton(onClick = { editando = Evento() }) {
                        Icon(AppIcons.Add, "Evento")
                    }
                }
                Text(
                    "El conector lleva un recordatorio en el reloj al entrar un evento y un " +
                        "resumen después. Los días sin eventos, no molesta.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Keying by id keeps each card's identity when the list is re-sorted. LazyColumn throws if
        // two events share an id.
        items(eventos, key = { it.id }) { evento ->
            Card(shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHighest)) {
                // Tapping a card opens the dialog on that exact event.
                Column(Modifier.fillMaxWidth().clickable { editando = evento }
                    .padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(tipoIcono(evento.tipo), null, Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("${evento.hora} · ${evento.titulo}",
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The days are sorted only for display, and the stored order is left as it
                        // is.
                        Text(evento.dias.sorted().joinToString(" "), style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // For example, tipo "gym" with 45 minutes and a link gives "gym · 45 min · con
                    // enlace". When minutos is zero or less, the minutes part is left out.
                    val nota = buildString {
                        append(evento.tipo)
                        if (evento.minutos > 0) append(" · ${evento.minutos} min")
                        if (evento.enlace.isNotEmpty()) append(" · con enlace")
                    }
                    Text(nota, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            Row {
                // This clears the agenda at once, with no confirmation, by saving an empty list.
                TextButton(onClick = {
                    guardar(emptyList())
                    scope.launch { snackbar.showSnackbar("Agenda vaciada") }
                }) { Text("Vaciar agenda") }
                // This calls the invoke of the object that RestablecerAgendaButton returns, with
                // that object as the receiver, and passes it the same version state.
                with(RestablecerAgendaButton(context, scope, snackbar, versionState)) { invoke() }
            }
        }
    }
    // The delegated var is copied into a val so the null check smart-casts and the callbacks below
    // capture a fixed event.
    val enEdicion = editando
    if (enEdicion != null) {
        // On save, any event with the same id is dropped and the edited one is appended. An edit
        // therefore replaces the old entry and a new event is added, and the sort puts it back in
        // time order on the next read.
        EventoDialog(
            evento = enEdicion,
            nuevo = eventos.none { it.id == enEdicion.id },
            onCerrar = { editando = null },
            onGuardar = { ed ->
                guardar(eventos.filter { it.id != ed.id } + ed)
                editando = null
            },
            onBorrar = {
                guardar(eventos.filter { it.id != enEdicion.id })
                editando = null
            },
        )
    }
}

/**
 * Edits a copy of one event and returns it through onGuardar. Each field lives in local state
 * seeded from evento when the dialog enters composition. Closing sets editando to null, which
 * removes the dialog, so the next open starts from fresh values. The id and any other fields this
 * dialog does not edit are kept by copy.
 */
@Composable
private fun EventoDialog(
    evento: Evento,
    nuevo: Boolean,
    onCerrar: () -> Unit,
    onGuardar: (Evento) -> Unit,
    onBorrar: () -> Unit,
) {
    var titulo by remember { mutableStateOf(evento.titulo) }
    var tipo by remember { mutableStateOf(evento.tipo) }
    var hora by remember { mutableStateOf(evento.hora) }
    var dias by remember { mutableStateOf(evento.dias) }
    // A zero or negative duration shows as an empty field instead of "0".
    var minutos by remember { mutableStateOf(if (evento.minutos > 0) evento.minutos.toString() else "") }
    var enlace by remember { mutableStateOf(evento.enlace) }
    // The time is parsed again on every recomposition. A null result disables Guardar and marks
    // the time field as an error.
    val horaOk = parseHora(hora)
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(onClick = {
                horaOk?.let { h ->
                    val minNum = minutos.trim().toIntOrNull() ?: 0
                    // Minutes that are not a number after trimming become 0, so "abc" saves 0 and
                    // " 30 " saves 30. The time is stored as the parsed value's toString, not as
                    // the raw text.
                    onGuardar(evento.copy(titulo = titulo, tipo = tipo, hora = h.toString(), dias = dias,
                        minutos = minNum, enlace = enlace))
                }
            }, enabled = titulo.isNotBlank() && horaOk != null) { Text("Guardar") }
        },
        dismissButton = {
            Row {
                // Borrar is offered only for an event that is already in the list.
                if (!nuevo) TextButton(onBorrar) { Text("Borrar") }
                TextButton(onClick = onCerrar) { Text("Cancelar") }
            }
        },
        title = { Text(if (nuevo) "Nuevo evento" else "Editar evento") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(titulo, { titulo = it }, label = { Text("Qué") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Row {
                    OutlinedTextField(hora, { hora = it }, label = { Text("Hora (HH:MM)") },
                        singleLine = true, modifier = Modifier.weight(1f),
                        isError = horaOk == null)
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(minutos, { minutos = it },
                        label = { Text("Min.") }, singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                Text("Días", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    diasChips(dias) { dias = it }
                }
                Text("Tipo", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    tipoChips(tipo) { tipo = it }
                }
                // Trimming on every keystroke means leading and trailing spaces never reach the
                // stored link.
                OutlinedTextField(enlace, { enlace = it.trim() }, label = { Text("Enlace (opcional)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("Lo ofrezco abrir al entrar el evento.") })
            }
        },
    )
}

/** Tarjeta de la biblioteca de ejercicios de wger. */
@Composable
fun BibliotecaCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var ejercicios by remember { mutableStateOf<List<Ejercicio>>(emptyList()) }
    var descargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var categoria by remember { mutableStateOf<String?>(null) }
    var soloSinPesas by remember { mutableStateOf(false) }
    // This holds the id of the one exercise whose details are expanded, or null when none is open.
    var abierto by remember { mutableStateOf<Int?>(null) }

    // Abre la dirección fuera de la app; si no hay app que la abra, no hace nada.
    fun abrir(url: String) = context.abrir(url)

    // Keyed on Unit, this runs once when the card enters composition and reads the saved exercises
    // off the main thread.
    LaunchedEffect(Unit) {
        ejercicios = withContext(Dispatchers.IO) { Biblioteca.cargar(context) }
    }
    Card(shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Biblioteca de ejercicios", style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold)
            Text(
                if (ejercicios.isEmpty()) "Descarga gratis unos 900 ejercicios de wger.de " +
                    "(base de datos libre). Quedan guardados para usarlos sin internet."
                else "${ejercicios.size} ejercicios guardados de wger.de.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (descargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = WarnColor) }
            FilledTonalButton(enabled = !descargando, onClick = {
                descargando = true; error = null
                scope.launch {
                    // The download result is mapped to a fresh read of the saved exercises, so the
                    // list only changes after a successful download.
                    val r = withContext(Dispatchers.IO) { descargarBiblioteca(context).map { cargarBiblioteca(context) } }
                    r.onSuccess { ejercicios = it }
                        .onFailure { error = it.message ?: "No pude descargar." }
                    // This resets after success and after failure alike, so the button is enabled
                    // again either way.
                    descargando = false
                }
            }) { Text(if (ejercicios.isEmpty()) "Descargar (gratis)" else "Actualizar") }
            if (ejercicios.isNotEmpty()) {
                OutlinedTextField(query, { query = it },
                    label = { Text("Buscar ejercicio") },
                    leadingIcon = { Icon(AppIcons.Search, null) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // While a category is chosen, only its chip is shown and tapping it clears the
                    // filter. Otherwise every category is offered.
                    FilterChip(soloSinPesas, { soloSinPesas = !soloSinPesas },
                        label = { Text("Sin pesas") })
                    categoria?.let { c ->
                        FilterChip(true, { categoria = null }, label = { Text(c) })
                    } ?: Biblioteca.categorias.forEach { c ->
                        FilterChip(false, { categoria = c }, label = { Text(c) })
                    }
                }
                // The filter runs again only when the exercise list, the query, the category or
                // the no-weights flag changes.
                val lista = remember(ejercicios, query, categoria, soloSinPesas) {
                    Biblioteca.buscar(ejercicios, query, categoria, soloSinPesas)
                }
                Text("${lista.size} resultados", style = MaterialTheme.typography.labelMedium)
                // Only the first 30 matches are drawn, even though the count above shows every
                // match.
                lista.take(30).forEach { e ->
                    HorizontalDivider()
                    Column(Modifier.fillMaxWidth()
                        .clickable { abierto = if (abierto == e.id) null else e.id }
                        .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(e.nombre, fontWeight = FontWeight.SemiBold)
                        Text(e.categoria +
                            if (e.equipo.isNotEmpty()) " · ${e.equipo.joinToString(", ")}"
                            else "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (abierto == e.id) {
                            if (e.descripcion.isNotBlank()) {
                                Text(e.descripcion, style = MaterialTheme.typography.bodySmall)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // This opens a YouTube search built from the exercise name plus "
                                // ejercicio técnica".
                                TextButton(onClick = {
                                    abrir(youtubeBusqueda(e.nombre + " ejercicio técnica"))
                                }) { Text("Ver vídeo") }
                                if (e.imagen.isNotBlank()) {
                                    TextButton(onClick = {
                                        abrir(e.imagen)
                                    }) { Text("Ver imagen") }
                                }
                            }
                        }
                    }
                }
                // This hint appears only when there are more than the 30 matches shown.
                if (lista.size > 30) Text("Escribe para filtrar y ver más.",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
