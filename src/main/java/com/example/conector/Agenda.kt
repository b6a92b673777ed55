/*
 * Keeps the editable event schedule as a list cached in memory and stored as agenda.json in the
 * app's files directory, falling back to the built-in suggested schedule when the file is absent
 * or unreadable. eventos reads through the cache, guardar writes the file and the cache together,
 * and recargar clears the cache so the next eventos reads the disk again. The same list can be
 * exported to and imported from CSV, with days written as letters. tareas turns the events that
 * fall on a date's weekday into Task entries, filling their details from Plan and Entreno using
 * day, week and month counters measured from a start date kept in the profile preferences.
 */
package com.example.conector

import android.content.Context
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agenda editable con horario y días de la semana.
 *
 * Cada evento tiene: hora, título, tipo, días en que se cumple y su duración.
 * Viene precargada con un horario sugerido que se puede modificar.
 *
 * Se guarda en agenda.json. Formato de días: número 1=lunes … 7=domingo.
 */
object Agenda {

    private const val ARCHIVO = "agenda.json"

    /**
     * Day sets use ISO numbering, 1 = Monday … 7 = Sunday, the same as DayOfWeek.value in tareas.
     */
    private val LABORAL = (1..5).toSet()
    private val FINDE = setOf(6, 7)
    private val TODOS = (1..7).toSet()
    /**
     * Builds a new list on every call, with ids "s0", "s1", … given in list order, so each
     * position always gets the same id.
     */
    private fun sugerida(): List<Evento> {
        var n = 0
        fun e(titulo: String, tipo: String, hora: String, dias: Set<Int>, min: Int, enlace: String = "") =
            Evento("s${n++}", titulo, tipo, hora, dias, min, enlace)
        return listOf(
            e("Pésate en ayunas", "habito", "07:00", setOf(1), 2),
            e("Desayuno", "desayuno", "08:30", LABORAL, 15),
            e("Desayuno", "desayuno", "09:00", FINDE, 15),
            e("Almuerzo", "almuerzo", "12:30", LABORAL, 30),
            e("Repaso de inglés en Duolingo", "ingles", "12:55", LABORAL, 10, "com.duolingo"),
            e("Entrenamiento", "ejercicio", "18:15", LABORAL, 30),
            e("Entrenamiento", "ejercicio", "10:00", FINDE, 40),
            e("Proyecto de programación", "programacion", "11:30", setOf(6), 90),
            e("Almuerzo", "almuerzo", "13:30", FINDE, 30),
            e("Inglés: podcast o serie", "ingles", "15:00", FINDE, 30),
            e("Emprendimiento", "emprendimiento", "16:30", setOf(6), 60),
            e("Cocina para 3 días", "habito", "17:00", setOf(7), 60),
            e("Revisa tus gastos de la semana", "finanzas", "18:00", setOf(7), 15),
            e("Cena", "cena", "19:15", TODOS, 20),
            e("Clase de inglés", "ingles", "20:00", LABORAL, 60),
            e("Programación", "programacion", "21:10", LABORAL, 40),
            e("Deja listo el almuerzo de mañana", "habito", "22:00", setOf(1, 2, 3, 4, 7), 10),
            e("Dormir sin pantallas", "habito", "22:30", TODOS, 0)
        )
    }

    @Volatile private var cache: List<Evento>? = null

    fun eventos(ctx: Context): List<Evento> {
        // Once cached, the list is returned without reading the disk, so changes to the file only
        // show up after recargar.
        cache?.let { return it }
        val f = File(ctx.filesDir, ARCHIVO)
        val lista = if (f.exists()) {
            // Any parse failure, such as malformed JSON or a missing required key, yields the
            // suggested schedule; that fallback is cached but not written to the file.
            runCatching { desdeJson(f.readText()) }.getOrElse { sugerida() }
        } else sugerida()
        cache = lista
        return lista
    }

    fun guardar(ctx: Context, lista: List<Evento>) {
        // The file is written before the cache is set, so if writeText throws, the cache keeps the
        // previous list.
        File(ctx.filesDir, ARCHIVO).writeText(aJson(lista))
        cache = lista
    }

    fun recargar() { cache = null }

    fun restablecer(ctx: Context) = guardar(ctx, sugerida())

    /**
     * Takes the first 8 hex digits of a random UUID, the part before its first dash.
     */
    fun nuevoId(): String = UUID.randomUUID().toString().take(8)

    // ── JSON ──────────────────────────────────────────────────────────────
    private fun aJson(lista: List<Evento>): String {
        val arr = JSONArray()
        lista.forEach { e ->
            arr.put(JSONObject()
                .put("id", e.id).put("titulo", e.titulo).put("tipo", e.tipo)
                .put("hora", e.hora)
                // días como números 1-7
                .put("dias", JSONArray(e.dias.sorted()))
                .put("min", e.minutos).put("enlace", e.enlace))
        }
        return arr.toString()
    }

    /**
     * getString and getJSONArray throw when id, titulo, tipo, hora or dias is missing, and eventos
     * catches that; optInt and optString fill a missing min or enlace with 0 or "".
     */
    private fun desdeJson(texto: String): List<Evento> {
        val arr = JSONArray(texto)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val da = o.getJSONArray("dias")
            Evento(
                id = o.getString("id"),
                titulo = o.getString("titulo"),
                tipo = o.getString("tipo"),
                hora = o.getString("hora"),
                dias = (0 until da.length()).map { da.getInt(it) }.toSet(),
                minutos = o.optInt("min"),
                enlace = o.optString("enlace")
            )
        }
    }

    // ── CSV — los días se escriben con letras separadas por espacios ──────
    private const val CABECERA = "titulo,tipo,hora,dias,minutos,enlace"

    /**
     * Quotes a field only when it holds a comma or a quote, doubling inner quotes, so a"b becomes
     * "a""b".
     */
    private fun aCsvCampo(s: String): String =
        if (s.contains(',') || s.contains('"')) "\"" + s.replace("\"", "\"\"") + "\"" else s

    fun aCsv(ctx: Context): String = buildString {
        // The byte order mark is stripped again by desdeCsv.
        append('\uFEFF') // BOM UTF-8
        appendLine(CABECERA)
        // Rows are ordered by parsed hour; an hour that parseHora cannot read becomes null and
        // sorts first.
        append(eventos(ctx).sortedBy { parseHora(it.hora) }.joinToString("\n") { e ->
            val dias = e.dias.sorted().joinToString(" ") { letraDia(it).toString() }
            listOf(e.titulo, e.tipo, e.hora, dias, e.minutos.toString(), e.enlace)
                .joinToString(",") { aCsvCampo(it) }
        })
        // Ends with a newline, so an empty agenda gives the header followed by a blank line.
        append('\n')
    }

    fun desdeCsv(texto: String): List<Evento>? {
        // Blank lines are dropped everywhere, so text with only blanks or the mark returns null.
        val lineas = texto.removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        if (lineas.isEmpty()) return null
        // Se usa punto y coma solo si aparece más veces que la coma en la cabecera.
        val primera = lineas[0]
        val puntoYComa = primera.count { it == ';' }
        val comas = primera.count { it == ',' }
        // For example, a header with 5 semicolons and 0 commas uses ';', while a tie falls back to
        // ','.
        val sep = if (puntoYComa > comas) ';' else ','
        val cab = parseCsvLine(lineas[0], sep).map { normalizar(it.trim()) }
        // Columns are found by name, so their order is free; only titulo, hora and dias are
        // required.
        if (cab.none { it == "titulo" } || cab.none { it == "hora" } || cab.none { it == "dias" }) return null

        // A missing column or a row shorter than the header gives "".
        fun col(f: List<String>, nombre: String): String {
            val i = cab.indexOf(nombre)
            return if (i >= 0 && i < f.size) f[i].trim() else ""
        }

        return lineas.drop(1).mapNotNull { linea ->
            val c = parseCsvLine(linea, sep)
            val titulo = col(c, "titulo")
            // Rows with an unreadable hour or a blank title are skipped without any error.
            val h = parseHora(col(c, "hora")) ?: return@mapNotNull null
            if (titulo.isBlank()) return@mapNotNull null
            // Each token is looked up in LETRAS and shifted to 1–7, so "l-x/v" gives {1, 3, 5};
            // unknown tokens are ignored, and "LXV" written without separators matches nothing, so
            // the event falls back to all seven days.
            val dias = col(c, "dias").uppercase().split(' ', '-', '/')
                .mapNotNull { tok -> LETRAS.indexOf(tok.trim()).takeIf { it >= 0 }?.plus(1) }
                .toSet().ifEmpty { TODOS }
            // Any type not listed in TIPOS_EVENTO is stored as "otro".
            val tipo = normalizar(col(c, "tipo")).let { t ->
                if (TIPOS_EVENTO.any { it.first == t }) t else "otro"
            }
            // Each imported row gets a fresh random id, and the hour is rewritten zero-padded, so
            // hour 7 and minute 5 give "07:05".
            Evento(
                id = nuevoId(), titulo = titulo, tipo = tipo,
                hora = "%02d:%02d".format(h.hour, h.minute),
                dias = dias,
                minutos = col(c, "minutos").toIntOrNull() ?: 0,
                enlace = col(c, "enlace")
            )
        }
    }

    // ── Lo que toca en una fecha ──────────────────────────────────────────
    fun inicio(ctx: Context): LocalDate {
        // The start date is stored as ISO text and set to today on the first call, after which it
        // stays fixed; stored text that is not a valid date makes LocalDate.parse throw.
        val guardado = Prefs.profile(ctx, "plan_inicio")
        if (!guardado.isNullOrBlank()) return LocalDate.parse(guardado)
        val hoy = LocalDate.now()
        Prefs.setProfile(ctx, "plan_inicio", hoy.toString())
        return hoy
    }

    fun tareas(ctx: Context, fecha: LocalDate = LocalDate.now()): List<Task> {
        val inicio = inicio(ctx)
        // Negative for dates before the start.
        val dia = ChronoUnit.DAYS.between(inicio, fecha).toInt()
        // Whole weeks counted from the Monday of the start week, so a start on a Wednesday and a
        // fecha on the next Monday are 7 days apart, giving 1; earlier dates are clamped to 0.
        val semana = ChronoUnit.WEEKS.between(
            inicio.minusDays(inicio.dayOfWeek.value - 1L), fecha
        ).toInt().coerceAtLeast(0)
        // Blocks of 30 days, so day 59 gives 1 and day 60 gives 2.
        val mes = (dia / 30).coerceAtLeast(0)
        val diaSem = fecha.dayOfWeek.value // 1=lunes … 7=domingo

        // Only events whose day set contains the date's weekday become tasks.
        val lista = eventos(ctx).filter { diaSem in it.dias }.map { e ->
            when (e.tipo) {
                "desayuno" -> Task(fecha.toString(), e.hora, "desayuno", e.titulo,
                    e.enlace, "comida", e.minutos, false, Plan.menu(Plan.DESAYUNOS, dia))
                "almuerzo" -> Task(fecha.toString(), e.hora, "almuerzo", e.titulo,
                    e.enlace, "comida", e.minutos, false,
                    Plan.menu(Plan.ALMUERZOS, dia) + ". Sin refresco y camina 10 min después.")
                "cena" -> Task(fecha.toString(), e.hora, "cena", e.titulo,
                    e.enlace, "comida", e.minutos, false, Plan.menu(Plan.CENAS, dia))
                "merienda" -> Task(fecha.toString(), e.hora, "merienda", e.titulo,
                    e.enlace, "comida", e.minutos, false, "1 fruta + un puñado de maní, o un yogur")
                "programacion" -> {
                    // The event's own link wins, and the plan's link is used only when the event's
                    // link is blank.
                    val (tema, enlacePlan) = Plan.programacion(semana)
                    Task(fecha.toString(), e.hora, "programacion", e.titulo,
                        e.enlace.ifBlank { enlacePlan }, "boton",
                        e.minutos, false, tema)
                }
                "ingles" -> Task(fecha.toString(), e.hora, "ingles", e.titulo,
                    e.enlace, "boton", e.minutos, false,
                    "Tema del mes: ${Plan.ingles(mes)}")
                "emprendimiento" -> Task(fecha.toString(), e.hora, "emprendimiento", e.titulo,
                    e.enlace, "boton", e.minutos, false, Plan.emprendimiento(mes))
                "ejercicio" -> {
                    // Se calcula desde la meta del plan de entrenamiento
                    val sesion = entrenamientoDelDia(
                        Entreno.meta(ctx), Entreno.nivel(ctx), diaSem - 1, Entreno.lugar(ctx))
                    // The weekday is passed as diaSem - 1 because entrenamientoDelDia counts 0 =
                    // Monday.
                    val detalle = if (sesion.descanso) "Hoy toca descanso"
                                  else "${sesion.titulo}: ${sesion.detalle}"
                    // A rest day keeps the event's own minutes; otherwise the session's minutes
                    // are used.
                    Task(fecha.toString(), e.hora, "ejercicio", e.titulo,
                        e.enlace, "entreno", if (sesion.descanso) e.minutos else sesion.minutos,
                        false, detalle)
                }
                else -> Task(fecha.toString(), e.hora, e.tipo, e.titulo,
                    e.enlace, "boton", e.minutos, false, "")
            }
        }.toMutableList()

        // Día 1 del mes → aporte al ahorro
        if (fecha.dayOfMonth == 1) lista += Task(fecha.toString(), "19:00",
            "finanzas", "Aparta el ahorro del mes", "",
            "boton", 10, false, "Meta: 417 USD (5000 al año)")

        // Sorting again places the monthly savings task at 19:00 among the events.
        return lista.sortedBy { parseHora(it.hora) }
    }

}

// Tipos de evento de la agenda: tipo -> nombre legible. "Otro" es el valor por defecto
// para tipos no listados aquí.
val TIPOS_EVENTO = listOf(
    "desayuno" to "Desayuno", "almuerzo" to "Almuerzo", "merienda" to "Merienda", "cena" to "Cena",
    "ejercicio" to "Ejercicio", "ingles" to "Inglés", "programacion" to "Programación",
    "emprendimiento" to "Emprendimiento", "finanzas" to "Finanzas", "habito" to "Hábito", "otro" to "Otro"
)

/**
 * Unknown types show as "Otro", matching how desdeCsv stores them.
 */
fun nombreTipo(tipo: String) = TIPOS_EVENTO.find { it.first == tipo }?.second ?: "Otro"

fun esComida(tipo: String) = tipo in setOf("desayuno", "almuerzo", "merienda", "cena")

// Días de la semana como texto amigable ({1, 2, 3, 4, 5} -> "Lunes a viernes").
val LETRAS = listOf("L", "M", "X", "J", "V", "S", "D")
private val NOMBRES_DIA = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")

/**
 * d must be in 1..7, or the lookup throws IndexOutOfBoundsException.
 */
fun letraDia(d: Int) = LETRAS[d - 1]

/** Nombre del día contado como en entrenamientoDelDia: 0 = lunes … 6 = domingo. */
fun diaNombre(dow: Int) = NOMBRES_DIA[dow]

/**
 * Exact sets are checked first, so {2} gives "Martes", {1, 3, 5} gives "L X V", and an empty set
 * gives "".
 */
fun diasTexto(dias: Set<Int>): String = when {
    dias == (1..7).toSet() -> "Todos los días"
    dias == (1..5).toSet() -> "Lunes a viernes"
    dias == setOf(6, 7) -> "Fin de semana"
    dias.size == 1 -> NOMBRES_DIA[dias.first() - 1]
    else -> dias.sorted().joinToString(" ") { LETRAS[it - 1] }
}
