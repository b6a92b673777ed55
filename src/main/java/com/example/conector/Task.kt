/*
 * Defines the agenda task model and helpers for reading CSV lines and times, launching a task's
 * app or link, and marking tasks done. Task.key joins date, time and task text. The same key
 * removes duplicates from today's list, records completion through Prefs and, through its
 * hashCode, cancels the task's notification.
 */
package com.example.conector

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Task(
    val fecha: String, val hora: String, val tipo: String, val tarea: String,
    val app: String, val verificacion: String, val minutos: Int,
    val hechoEnHoja: Boolean = false, val detalle: String = ""
) { val key: String get() = "$fecha|$hora|$tarea" }  // id estable para completadas

// Tasks that share a key are one task, so a repeated event is listed once.
fun tareasDeHoy(context: Context): List<Task> = Agenda.tareas(context).distinctBy { it.key }

// ---------- CSV (acepta coma o punto y coma, y comillas) ----------
fun parseCsvLine(line: String, sep: Char = ','): List<String> {
    // Without quotes the line is split directly, keeping empty fields.
    if (!line.contains('"')) return line.split(sep)
    val out = mutableListOf<String>(); val cur = StringBuilder(); var quoted = false; var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            // Inside quotes a doubled quote becomes one literal quote: a,"b""c",d gives [a, b"c,
            // d].
            c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
            c == '"' -> quoted = !quoted
            c == sep && !quoted -> { out.add(cur.toString()); cur.clear() }
            else -> cur.append(c)
        }
        i++
    }
    // The last field is added after the loop, so a trailing separator yields an empty final field.
    out.add(cur.toString())
    return out
}

/**
 * Formats are tried in order with Locale.US: "7:05 PM" fails H:mm and matches h:mm a, giving
 * 19:05.
 */
private val HORA_FORMATOS = listOf("H:mm", "h:mm a", "H:mm:ss")
    .map { DateTimeFormatter.ofPattern(it, Locale.US) }

fun parseHora(s: String): LocalTime? {
    val t = s.trim()
    // Returns null when no format matches.
    return HORA_FORMATOS.firstNotNullOfOrNull { runCatching { LocalTime.parse(t, it) }.getOrNull() }
}

fun taskIntent(context: Context, app: String): Intent? = when {
    app.isBlank() -> null
    // Anything not starting with "http" is taken as a package name; an uninstalled package gives
    // null.
    app.startsWith("http") -> Intent(Intent.ACTION_VIEW, Uri.parse(app))
    else -> context.packageManager.getLaunchIntentForPackage(app)
}

fun today(): String = LocalDate.now().toString()

fun markTaskDone(context: Context, t: Task) {
    Prefs.markDone(context, t.key)
    // Cancels the notification whose id is the key's hashCode.
    NotificationManagerCompat.from(context).cancel(t.key.hashCode())
}

// Abre la dirección fuera de la app; si no hay app que la abra, no hace nada.
fun Context.abrir(url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * The distinct JVM name keeps this from clashing with the extension, which compiles to the same
 * static signature.
 */
@JvmName("abrirEn")
fun abrir(context: Context, url: String) = context.abrir(url)
