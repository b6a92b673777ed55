/*
 * Builds the Compose UI for the Hoy, Comida, Entrena and Ajustes tabs, plus shared pieces and the
 * row parts for Agenda events. Screens read storage through helpers such as Prefs, Entreno and
 * Nutricion inside remember blocks keyed on a local counter or state value. Heavier work such as
 * computeBalance or loading the food list runs on Dispatchers.IO through produceState or
 * LaunchedEffect. User actions write to storage and then bump the counter or replace the state
 * value, and that change makes the dependent remember blocks read again. Much of each screen's
 * layout is handed to helper content objects that get the same states.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// Pestañas Hoy, Comida, Entrena y Ajustes, y las piezas que comparten.

val goodColor = Color(0xFF2E7D32)
/**
 * Dark red used for warnings, such as the autostart note in Ajustes.
 */
val WarnColor = Color(0xFFC62828)

/** Colores de un ListItem sin fondo propio, para ir dentro de una tarjeta. */
val transparentItem: ListItemColors
    /**
     * The getter is composable because ListItemDefaults.colors reads the current theme, so the
     * colors are built at each use rather than stored.
     */
    @Composable get() = ListItemDefaults.colors(containerColor = Color.Transparent)

@Composable
fun SectionTitle(text: String) {
    // The top padding separates the title from the item above it in lists.
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp))
}

// ── Hoy ────────────────────────────────────────────────────────────────

@Composable
fun TodayScreen(snackbar: SnackbarHostState, onIrAComida: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local refresh counter: TodayItemContent gets it, so a task action can bump it, which
    // rebuilds tareas and restarts the balance producer.
    val reload = remember { mutableIntStateOf(0) }
    // Computed during composition rather than on IO, and again only when reload changes.
    val tareas = remember(reload.intValue) { tareasDeHoy(context) }
    // Starts as null, so the list shows without the suggestion card until computeBalance finishes
    // on IO; a new reload value cancels the producer and starts it again.
    val balance by produceState<Balance?>(null, reload.intValue) {
        value = withContext(Dispatchers.IO) { computeBalance(context) }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Hoy", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
        balance?.let { b -> item { SugerenciaItem(context, b)(this) } }
        item { TodayProgressItem(tareas, context)(this) }
        // Keys come from each task's key, so item state stays with its task when the list changes;
        // items are grouped by their verificacion value for reuse.
        items(tareas.size, key = ItemKeyAt({ it.key }, tareas), contentType = ItemContentTypeAt({ it.verificacion }, tareas)) { i ->
            TodayItemContent(tareas, context, onIrAComida, scope, snackbar, reload)(this, i)
        }
    }
}

@Composable
fun ProgressCard(done: Int, total: Int) {
    Card(shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Text("$done de $total", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("tareas de hoy hechas", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.padding(4.dp))
            // The guard on total keeps an empty day at an empty bar instead of dividing by zero; 3
            // done of 4 gives 0.75.
            LinearProgressIndicator(progress = { if (total > 0) done / total.toFloat() else 0f },
                modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun TaskCard(task: Task, done: Boolean, onOpen: () -> Unit, onClick: () -> Unit, onUnmark: () -> Unit) {
    val context = LocalContext.current
    // Checked once per app value: the Abrir button appears only when taskIntent returns an intent.
    val abrible = remember(task.app) { taskIntent(context, task.app) != null }
    Card(shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // The minutes part is added only when minutos is positive, so a task with 0 minutes
            // shows only time, emoji and type name.
            Text("${task.hora} · ${ReminderReceiver.emoji(task.tipo)} ${nombreTipo(task.tipo)}" +
                if (task.minutos > 0) " · ${task.minutos} min" else "",
                style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Text(task.tarea, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                textDecoration = if (done) TextDecoration.LineThrough else null)
            if (task.detalle.isNotBlank()) {
                Text(task.detalle, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically) {
                if (abrible) TextButton(onClick = onOpen) { Text("Abrir") }
                // A done task shows a check and a Deshacer button that calls onUnmark; an open
                // task shows one button that calls onClick, with a label built from the task.
                if (done) {
                    Icon(Icons.Rounded.CheckCircle, "Hecha", tint = goodColor)
                    TextButton(onClick = onUnmark) { Text("Deshacer") }
                } else {
                    Button(onClick = onClick) { TaskButtonLabel(task)(this) }
                }
            }
        }
    }
}

@Composable
fun SugerenciaCard(s: Sugerencia) {
    // The when covers every Tono, so a new tone needs a color here before this compiles.
    val fondo = when (s.tono) {
        Tono.INFO -> MaterialTheme.colorScheme.secondaryContainer
        Tono.AVISO -> Color(0xFFFFE0B2)
        Tono.BIEN -> Color(0xFFC8E6C9)
    }
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = fondo)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // Fixed dark text matches the fixed light backgrounds of AVISO and BIEN whatever the
            // theme.
            Text(s.titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1C1B1F))
            Text(s.texto, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF1C1B1F))
        }
    }
}

// ── Comida ─────────────────────────────────────────────────────────────

@Composable
fun FoodScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states use remember, not rememberSaveable, so they reset each time the tab is left and
    // opened again; the meal starts as the one Nutricion.sugerida gives.
    val comida = remember { mutableStateOf(Nutricion.sugerida(context)) }
    val selected = remember { mutableStateOf<Alimento?>(null) }
    val query = remember { mutableStateOf("") }
    val online = remember { mutableStateOf<List<Alimento>?>(null) }
    val grams = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val usdaKey = remember { mutableStateOf(Prefs.usdaKey(context)) }
    val dbStatus = remember { mutableStateOf<String?>(null) }
    // Bumping dbVersion reruns the LaunchedEffect below, which reloads the food list on IO.
    val dbVersion = remember { mutableIntStateOf(0) }
    val items = remember { mutableStateOf(Prefs.foodToday(context)) }
    // Empty until the first load finishes.
    val alimentos = remember { mutableStateOf<List<Alimento>>(emptyList()) }
    LaunchedEffect(dbVersion.intValue) {
        alimentos.value = withContext(Dispatchers.IO) { loadAlimentos(context) }
    }
    // The search runs again whenever the loaded list or the query text changes.
    val local = remember(alimentos.value, query.value) { buscarAlimentos(alimentos.value, query.value) }
    // Keyed on the list of records, so adding or removing one restarts computeBalance on IO.
    val balance by produceState<Balance?>(null, items.value) {
        value = withContext(Dispatchers.IO) { computeBalance(context) }
    }
    // Read once per composition, so the total, the keys and the rows all use the same list.
    val registros = items.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Card(shape = RoundedCornerShape(20.dp)) {
                with(FoodScreenColumnContent(local, scope, comida, selected, query, online, grams, searching,
                    usdaKey, dbStatus, context, dbVersion, items)) { invoke() }
            }
        }
        item {
            // Null until balance loads, and also when objetivoDelDia gives null; in both cases the
            // card shows the ask to fill in the profile.
            val macros = balance?.let { objetivoDelDia(context, it) }?.let { Nutricion.macros(context, it) }
            Card(shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${comida.value.emoji} Tu plato: ${comida.value.titulo}", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium)
                    if (macros == null) {
                        Text("Pon tu peso, estatura, edad y sexo en Ajustes para ver tu plato y tus macros.",
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Hoy: ${macros.kcal} kcal · proteína ${macros.proteina} g · grasa ${macros.grasa} g · " +
                            "carbohidratos ${macros.carbos} g", style = MaterialTheme.typography.bodySmall)
                        Text(Nutricion.plato(macros, comida.value), style = MaterialTheme.typography.bodyMedium)
                    }
                    // The extra note appears only for lunch.
                    if (comida.value == Comida.ALMUERZO) {
                        Text(Nutricion.SIN_SUENO, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Sums the stored kcal of today's records; an empty list shows 0.
        item { SectionTitle("Hoy llevas ${registros.sumOf { it.kcal }} kcal") }
        // Keys join index, name and time, so two identical records get different keys; removing
        // one shifts the indexes, and so the keys, of every record after it.
        items(registros.size, key = FoodItemKeyFunction({ i, r -> "$i|${r.nombre}|${r.hora}" }, registros),
            contentType = FoodItemContentTypeFunction(registros)) { i ->
            with(FoodItemCardContent(registros, context, items)) { Content(i) }
        }
        item { with(FoodScreenCardItem(alimentos, context, usdaKey)) { Content() } }
    }
}

@Composable
fun FoodRow(a: Alimento, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(a.nombre) },
        supportingContent = { Text("${a.categoria} · ${a.kcal100.fmt()} kcal por 100 g") },
        colors = transparentItem,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** Elige un alimento: propone su porción (o 100 g) y cierra la lista de internet. */
fun pickFood(
    selected: MutableState<Alimento?>,
    grams: MutableState<String>,
    online: MutableState<List<Alimento>?>,
    a: Alimento,
) {
    selected.value = a
    // Proposes the portion in grams when the food has a portion text, otherwise the text "100".
    grams.value = if (a.porcion.isNotBlank()) a.porcionG.fmt() else "100"
    // Clearing the internet results closes that list once a food is picked.
    online.value = null
}

/** Agrega un registro a la lista de hoy; lo guarda y marca las tareas de comida en segundo plano. */
fun agregarRegistroAsync(
    context: Context,
    scope: CoroutineScope,
    items: MutableState<List<Registro>>,
    comida: MutableState<Comida>,
    nombre: String,
    kcal: Int,
) {
    // Builds a new list instead of changing the old one, so the state sees a new value and
    // anything keyed on items.value runs again.
    val nuevos = items.value + Registro(nombre, kcal, comida.value.clave, Nutricion.horaActual())
    items.value = nuevos
    // The UI updates at once; saving and marking the meal tasks happen afterwards on IO, in the
    // screen's coroutine scope.
    scope.launch(Dispatchers.IO) {
        Prefs.saveFood(context, nuevos)
        markFoodTasksDone(context)
    }
}

@Composable
fun FoodScreenCountLabel(count: Int, alimentos: MutableState<List<Alimento>>) {
    val context = LocalContext.current
    // Both counts are read from storage again when the loaded food list changes, not on every
    // recomposition.
    val (incluidos, guardados) = remember(alimentos.value) {
        cantidadIncluidos(context) to cantidadGuardados(context)
    }
    Text("$count alimentos de internet guardados. Tu base: $incluidos incluidos y $guardados agregados.")
}

@Composable
fun FoodItemDetails(
    nombre: String,
    clave: String,
    hora: String,
    kcal: Int,
    index: Int,
    context: Context,
    items: MutableState<List<Registro>>,
) {
    // Turns the stored meal key back into its Comida, to get the emoji and title.
    val comida = comidaDe(clave)
    ListItem(
        headlineContent = { Text(nombre) },
        supportingContent = { Text("${comida.emoji} ${comida.titulo} · $hora") },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$kcal kcal", fontWeight = FontWeight.SemiBold)
                // Removes by position, so only the tapped record of two identical ones goes. This
                // save runs straight in the click handler, while adding saves on IO.
                IconButton(onClick = {
                    val quedan = items.value.filterIndexed { i, _ -> i != index }
                    items.value = quedan
                    Prefs.saveFood(context, quedan)
                }) { Icon(AppIcons.Delete, "Quitar") }
            }
        },
        colors = transparentItem,
    )
}

// ── Entrena ────────────────────────────────────────────────────────────

@Composable
fun EntrenaScreen(snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The one refresh counter for this tab: every Entreno read below is keyed on it, so any bump
    // reloads goal, place, level, progress, today's workout and the gym question.
    val version = remember { mutableIntStateOf(0) }
    val v = version.intValue
    val meta = remember(v) { Entreno.meta(context) }
    val lugar = remember(v) { Entreno.lugar(context) }
    val nivel = remember(v) { Entreno.nivel(context) }
    val faltan = remember(v) { Entreno.faltanParaSubir(context) }
    val hoy = remember(v) { Entreno.deHoy(context) }
    val hecho = remember(v) { Entreno.hechoHoy(context) }
    // Al entrar: los minutos de Health Connect pueden dar el entreno por hecho.
    LaunchedEffect(Unit) {
        // Runs once each time the tab is entered, and only a true result bumps version and
        // reloads.
        if (withContext(Dispatchers.IO) { entrenoCumplido(context) }) version.intValue++
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { EntrenaScreenProgressCard(faltan, nivel)(this) }
        item {
            with(EntrenoDeHoyContent(hoy, context, hecho, scope, snackbar, version)) { invoke() }
        }
        item { EntrenaItemContent(meta, context, version, lugar)(this) }
        // The extra info card appears only when the place is PESAS.
        if (lugar == Lugar.PESAS) {
            item { Card(shape = RoundedCornerShape(20.dp)) { CementInfoCardContent(context)(this) } }
        }
        item { EntrenaScreenLevelTitle(nivel)(this) }
        // Seven days, numbered 0 to 6; that same number is the day passed to entrenamientoDelDia.
        for (dow in 0..6) {
            item { EntrenaScreenDayTitle(dow)(this) }
            item {
                val e = entrenamientoDelDia(meta, nivel, dow, lugar)
                // Rest days show only the title; other days add minutes and details.
                Text(if (e.descanso) e.titulo else "${e.titulo} · ${e.minutos} min: ${e.detalle}",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        item { BibliotecaCard() }
    }
    // Asked again whenever version changes. Either button saves the choice and bumps version, so
    // proponerGym is read again. onDismissRequest is empty, so back or a tap outside does not
    // close the dialog.
    if (remember(v) { Entreno.proponerGym(context) }) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("¿Pasas al gimnasio?") },
            text = { Text("Ya llevas $ENTRENOS_PARA_GYM entrenamientos en casa. En un gimnasio sigues subiendo " +
                "con máquinas y pesas; si no, seguimos en casa con pesas caseras.") },
            confirmButton = {
                Button(onClick = { Entreno.decidirGym(context, true); version.intValue++ }) { Text("Sí, al gimnasio") }
            },
            dismissButton = {
                TextButton(onClick = { Entreno.decidirGym(context, false); version.intValue++ }) { Text("Sigo en casa") }
            },
        )
    }
}

@Composable
fun FlowGoals(meta: MetaEjercicio, onMetaChange: (MetaEjercicio) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per goal, in declaration order; a tap only reports the choice, and the caller
        // saves it.
        MetaEjercicio.entries.forEach { m ->
            FilterChip(selected = meta == m, onClick = { onMetaChange(m) }, label = { Text(m.etiqueta) })
        }
    }
}

@Composable
fun LugarChipLabel(l: Lugar) {
    Text(l.etiqueta)
}

// ── Agenda ─────────────────────────────────────────────────────────────

fun tipoIcono(tipo: String): ImageVector = when {
    // Meal types are matched through esComida instead of one key. Any type not matched, an empty
    // one included, falls back to the Event icon.
    esComida(tipo) -> Icons.Rounded.Restaurant
    tipo == "ejercicio" -> Icons.Rounded.FitnessCenter
    tipo == "ingles" -> Icons.Rounded.Translate
    tipo == "programacion" -> Icons.Rounded.Code
    tipo == "emprendimiento" -> Icons.Rounded.RocketLaunch
    tipo == "finanzas" -> Icons.Rounded.Savings
    tipo == "habito" -> Icons.Rounded.Bedtime
    else -> Icons.Rounded.Event
}

/** Un chip por día (L … D); tocarlo lo agrega o lo quita. */
@Composable
fun diasChips(dias: Set<Int>, onChange: (Set<Int>) -> Unit) {
    // Days are numbered from 1, so the first letter is day 1. With dias {1, 3} the first and third
    // chips are on, and tapping the third gives {1}.
    LETRAS.forEachIndexed { i, letra ->
        val d = i + 1
        FilterChip(d in dias, { onChange(if (d in dias) dias - d else dias + d) }, label = { Text(letra) })
    }
}

@Composable
fun tipoChips(tipo: String, onChange: (String) -> Unit) {
    // Each entry splits into a stored key and a display name; only the key goes to onChange.
    TIPOS_EVENTO.forEach { (clave, nombre) ->
        FilterChip(tipo == clave, { onChange(clave) }, label = { Text(nombre) })
    }
}

@Composable
fun EventoHeadline(e: Evento) = Text(e.titulo, fontWeight = FontWeight.SemiBold)

@Composable
fun EventoOverline(e: Evento) = Text("${e.hora} · ${diasTexto(e.dias)}")

/**
 * Minutes are shown only when positive, as in TaskCard.
 */
@Composable
fun EventoSupporting(e: Evento) =
    Text(nombreTipo(e.tipo) + (if (e.minutos > 0) " · ${e.minutos} min" else ""))

@Composable
fun EventoLeading(e: Evento) = Icon(tipoIcono(e.tipo), null, tint = MaterialTheme.colorScheme.primary)

// ── Ajustes ────────────────────────────────────────────────────────────

@Composable
fun SettingsScreen(onConnectHealth: () -> Unit, onExport: () -> Unit, onRestore: () -> Unit) {
    val context = LocalContext.current
    // Each value is read from storage once per entry to the tab; later edits go straight to Prefs
    // through ProfileField.
    val meta = remember { mutableStateOf(Entreno.meta(context)) }
    val healthOn = remember { mutableStateOf(false) }
    val peso = remember { mutableStateOf(Prefs.profile(context, "peso")) }
    val estatura = remember { mutableStateOf(Prefs.profile(context, "estatura")) }
    val edad = remember { mutableStateOf(Prefs.profile(context, "edad")) }
    val sexo = remember { mutableStateOf(Prefs.profile(context, "sexo")) }
    // Kept as state so that Quitar can hide the admin card once DeviceAdmin.activo is read again.
    var adminActivo by remember { mutableStateOf(DeviceAdmin.activo(context)) }
    // Con permisos de Health Connect, peso y estatura se toman de ahí.
    LaunchedEffect(Unit) {
        // Any exception from the check counts as not connected.
        healthOn.value = withContext(Dispatchers.IO) { runCatching { Health.hasPermissions(context) }.getOrDefault(false) }
        // Peso and estatura are reread only when the sync reports a change. This runs on each
        // entry and again after the permission screen, because MainActivity then rebuilds the tab.
        if (withContext(Dispatchers.IO) { syncProfileFromHealth(context) }) {
            peso.value = Prefs.profile(context, "peso")
            estatura.value = Prefs.profile(context, "estatura")
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Ajustes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
        item { with(HealthCardContent(context, meta, healthOn, peso, estatura, edad, sexo)) { invoke() } }
        item { with(HealthCardItem(onConnectHealth, healthOn)) { Item() } }
        item { with(AlarmaCardContent(context)) { invoke() } }
        item { with(SleepCardContent(context)) { invoke() } }
        // Shown only when isXiaomi returns true.
        if (isXiaomi()) {
            item {
                Text("En Xiaomi, Redmi y POCO activa el inicio automático de Conector (Ajustes › Apps › Conector) " +
                    "para que lleguen los recordatorios.", color = WarnColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        item { SettingsCardItem(onExport, onRestore)(this) }
        if (adminActivo) {
            item {
                Card(shape = RoundedCornerShape(20.dp)) {
                    ListItem(
                        headlineContent = { Text("Administrador del dispositivo") },
                        supportingContent = { Text("Conector está activo como administrador.") },
                        trailingContent = {
                            TextButton(onClick = {
                                DeviceAdmin.desactivar(context)
                                adminActivo = DeviceAdmin.activo(context)
                            }) { Text("Quitar") }
                        },
                        colors = transparentItem,
                    )
                }
            }
        }
    }
}

@Composable
fun PermissionRow(icon: ImageVector, title: String, subtitle: String, on: Boolean, onClick: () -> Unit) {
    // Both the row and the switch call onClick; the switch ignores its new value and shows only
    // what on says.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
        trailingContent = { Switch(checked = on, onCheckedChange = { onClick() }) },
        colors = transparentItem,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
fun HealthCardBody(
    context: Context,
    meta: MutableState<MetaEjercicio>,
    healthOn: MutableState<Boolean>,
    peso: MutableState<String>,
    estatura: MutableState<String>,
    edad: MutableState<String>,
    sexo: MutableState<String>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tu meta", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Saves the goal through Entreno before updating the selected chip.
        FlowGoals(meta.value) { Entreno.setMeta(context, it); meta.value = it }
        Text(meta.value.desc, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Tu perfil", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key strings must match the ones SettingsScreen reads at the start, or the fields
            // would load empty.
            ProfileField(context, peso, "peso", "Peso (kg)", Modifier.weight(1f))
            ProfileField(context, estatura, "estatura", "Estatura (cm)", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProfileField(context, edad, "edad", "Edad", Modifier.weight(1f))
            ProfileField(context, sexo, "sexo", "Sexo (H/M)", Modifier.weight(1f))
        }
        // Recomputed only when a profile field changes, and it reads the saved values that
        // ProfileField writes on each edit. A null result shows the hint text instead.
        val bmr = remember(peso.value, estatura.value, edad.value, sexo.value) { Prefs.bmr(context) }
        Text(bmr?.let { "Tu gasto basal (TMB): ${it.roundToInt()} kcal al día" }
            ?: "Completa peso, estatura y edad para calcular tu gasto basal.",
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        if (healthOn.value) {
            Text("Peso y estatura se toman de Health Connect.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Campo del perfil: se guarda en Prefs con cada cambio. */
@Composable
private fun ProfileField(context: Context, state: MutableState<String>, clave: String, label: String, modifier: Modifier) {
    // Each change is trimmed before it is shown and stored, so typing "70 " keeps "70" and spaces
    // at either end are dropped as they are typed.
    OutlinedTextField(state.value, { state.value = it.trim(); Prefs.setProfile(context, clave, it.trim()) },
        label = { Text(label) }, singleLine = true, modifier = modifier)
}
