package com.example.conector

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import java.time.LocalTime

/**
 * Se dispara cada 5 minutos (y al tocar el botón "Hecho" de un aviso).
 * Avisa de las tareas vencidas que siguen pendientes hasta que se completan
 * o se verifican solas.
 * También manda el resumen del día al despertar y el cierre al dormir.
 */
class ReminderReceiver : BroadcastReceiver() {
    companion object {
        private const val CANAL_ALARMA = "tareas_alarma"
        private const val CANAL_NORMAL = "tareas_normal"
        private const val CANAL_DIA = "resumen"
        private const val EXTRA_HECHO = "hecho"
        private const val ID_MANANA = 9001
        private const val ID_NOCHE = 9002
        private const val COLOR = 0xFF6366F1.toInt()

        // Patrón de vibración: sin pausa inicial, tres vibraciones (la última más larga)
        private val PATRON = longArrayOf(0, 600, 300, 600, 300, 900)

        fun schedule(context: Context) {
            val alarm = context.getSystemService(AlarmManager::class.java)
            // Request code 0 with no extras identifies the periodic alarm. The "Hecho" intent uses
            // id + 1, so it does not overwrite this one. Calling schedule again replaces the
            // previous alarm instead of adding a second one. Since API 19 the repeat interval is
            // inexact.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // ELAPSED_REALTIME: corre aunque el celular esté "dormido"
            alarm.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60_000, // primera revisión al minuto
                300_000, // cada 5 minutos
                pi
            )
        }

        /** Los canales de avisos: dos de tareas (se usa uno según la preferencia) y el del resumen. */
        private fun crearCanales(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Falls back to the notification sound when the device has no default alarm sound.
            val sonido = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_ALARM
            ) ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION
            )

            // Modo ALARMA: suena aunque el teléfono esté silenciado
            NotificationChannel(
                CANAL_ALARMA, "Tareas (suena aunque esté en silencio)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Suena y vibra cada 5 minutos hasta que completes la tarea"
                setSound(
                    sonido,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
                enableVibration(true)
                vibrationPattern = PATRON
                setBypassDnd(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(this)
            }
            // Modo NORMAL: sonido común de notificaciones
            NotificationChannel(
                CANAL_NORMAL, "Tareas (sonido normal)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos de tareas con el sonido normal de notificaciones"
                enableVibration(true)
                vibrationPattern = PATRON
                nm.createNotificationChannel(this)
            }
            // Resumen de inicio y fin del día
            NotificationChannel(
                CANAL_DIA, "Buenos días y resumen",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "El plan del día al despertar y el resumen al dormir"
                nm.createNotificationChannel(this)
            }
        }

        /** Vibra el teléfono con el patrón de alarma. */
        private fun vibrar(context: Context) {
            // VibratorManager exists from API 31; earlier versions use the Vibrator service
            // directly.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(android.os.VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build()
                // -1 plays the pattern once without repeating. Any vibration failure is ignored.
                vibrator?.vibrate(VibrationEffect.createWaveform(PATRON, -1), attrs)
            } catch (_: Throwable) {
            }
        }

        /**
         * If the icon cannot be loaded, null is returned and the notice shows no large icon.
         */
        private fun logo(context: Context): android.graphics.Bitmap? = try {
            androidx.core.content.ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
                ?.toBitmap(192, 192)
        } catch (_: Throwable) { null }

        fun emoji(tipo: String): String = when {
            esComida(tipo) -> "🍽️"
            tipo == "ingles" -> "🗣️"
            tipo == "programacion" -> "💻"
            tipo == "ejercicio" -> "🏋️"
            tipo == "habito" -> "🌙"
            tipo == "finanzas" -> "💰"
            tipo == "emprendimiento" -> "🚀"
            else -> "✅"
        }

        private fun publicar(context: Context, id: Int, n: android.app.Notification) {
            // Without notification permission, notify throws SecurityException; the notice is then
            // dropped silently.
            try {
                androidx.core.app.NotificationManagerCompat.from(context).notify(id, n)
            } catch (_: SecurityException) {
                // Sin permiso de notificaciones: se omite
            }
        }

        private fun abrirApp(context: Context, req: Int): PendingIntent =
            PendingIntent.getActivity(
                context, req, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Publica el aviso de una tarea.
         * @param sonar true = vuelve a alertar aunque el aviso ya se haya mostrado;
         *              false = solo alerta la primera vez que se muestra.
         */
        fun notifyTask(context: Context, t: Task, macros: Nutricion.Macros?, sonar: Boolean) {
            // This is called on every notice. Once a channel exists, Android only updates its name
            // and description, so a change to its sound or vibration needs a new channel ID.
            crearCanales(context)
            // Each task uses request codes id, id + 1 and id + 2. Each of its PendingIntents then
            // stays distinct under FLAG_UPDATE_CURRENT, and none is replaced by another.
            val id = t.key.hashCode()
            val canal = if (Prefs.alarmaOn(context)) CANAL_ALARMA else CANAL_NORMAL

            val texto = buildString {
                if (t.detalle.isNotBlank()) append(t.detalle)
                if (esComida(t.tipo)) {
                    // A meal type with no mapped Comida is treated as a snack.
                    val comida = comidaDeTarea(t.tipo) ?: Comida.SNACK
                    if (macros != null) {
                        // The result is truncated. For example, 2000 kcal with porcentaje 30 gives
                        // 600.
                        val kcal = (macros.kcal * comida.porcentaje / 100.0).toInt()
                        append("\nTe tocan unas $kcal kcal.")
                    }
                    append("\nRegístrala en Conector y el aviso se quita.")
                } else {
                    append("\nEl aviso sigue hasta que toques Hecho.")
                }
            }

            val builder = NotificationCompat.Builder(context, canal)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(COLOR)
                .setLargeIcon(logo(context))
                .setContentTitle("${emoji(t.tipo)} ${t.tarea} · ${t.hora}")
                .setContentText(t.detalle.ifBlank { nombreTipo(t.tipo) })
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto.trim()))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true) // no se desliza: no se olvida por accidente
                // Si no toca sonar, solo alerta la primera vez que se muestra
                .setOnlyAlertOnce(!sonar)
                .setContentIntent(abrirApp(context, id))

            if (esComida(t.tipo)) {
                builder.addAction(R.drawable.ic_notif, "Registrar", abrirApp(context, id + 1))
            } else {
                // "Hecho" verifica la tarea desde el aviso
                val hecho = PendingIntent.getBroadcast(
                    context, id + 1,
                    Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_HECHO, t.key),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(R.drawable.ic_notif, "Hecho", hecho)
            }
            // Acción de apoyo: abrir la app o ver el video del ejercicio
            val accion = if (t.tipo == "ejercicio") {
                val query = Entreno.deHoy(context).busqueda.takeIf { it.isNotBlank() }
                if (query != null)
                    "Ver cómo se hace" to
                            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(youtubeBusqueda(query)))
                else null
            } else {
                taskIntent(context, t.app)?.let { "Abrir" to it }
            }
            accion?.let { (etiqueta, intent) ->
                val pi = PendingIntent.getActivity(
                    context, id + 2, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(R.drawable.ic_notif, etiqueta, pi)
            }
            val notificacion = builder.build()

            // Al sonar se quita el aviso anterior para que vuelva a alertar
            if (sonar) {
                // Cancelling first makes the notice be posted anew and alert again, rather than
                // update in place.
                androidx.core.app.NotificationManagerCompat.from(context).cancel(id)
            }
            publicar(context, id, notificacion)
        }

        /** "Buenos días": el plan completo al despertar. */
        private fun notifyManana(context: Context, tareas: List<Task>) {
            crearCanales(context)
            // With 9 tasks this shows 6 lines plus "… y 3 más".
            val lineas = tareas.take(6)
                .joinToString("\n") { "${it.hora}  ${emoji(it.tipo)} ${it.tarea}" }
            val resto = if (tareas.size > 6) "\n… y ${tareas.size - 6} más" else ""
            val n = NotificationCompat.Builder(context, CANAL_DIA)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(COLOR)
                .setLargeIcon(logo(context))
                .setContentTitle("☀️ Buenos días: hoy tienes ${tareas.size} tareas")
                .setContentText(
                    tareas.firstOrNull()?.let { "Primera: ${it.tarea} a las ${it.hora}" }
                        ?: "Día libre"
                )
                .setStyle(NotificationCompat.BigTextStyle().bigText(lineas + resto))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(context, ID_MANANA))
                .build()
            publicar(context, ID_MANANA, n)
        }

        /** "Cierre del día": resumen y recordatorio de dormir. */
        private fun notifyNoche(context: Context, hechas: Int, total: Int) {
            crearCanales(context)
            val despertar = Prefs.sleepEnd(context)
            // With zero tasks the day never counts as complete.
            val mensaje = if (total > 0 && hechas == total)
                "¡Día completo! 🎉"
            else
                "Mañana sigues: lo importante es no romper la racha."
            val n = NotificationCompat.Builder(context, CANAL_DIA)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(COLOR)
                .setLargeIcon(logo(context))
                .setContentTitle("🌙 Hora de dormir")
                .setContentText("Hoy hiciste $hechas de $total tareas")
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        "Hoy hiciste $hechas de $total tareas. $mensaje" +
                                "\nDeja el celular y descansa: te levantas a las $despertar."
                    )
                )
                .setAutoCancel(true)
                .setContentIntent(abrirApp(context, ID_NOCHE))
                .build()
            publicar(context, ID_NOCHE, n)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // El trabajo va en segundo plano; goAsync mantiene vivo el receptor hasta terminar
        val pending = goAsync()
        Thread {
            try {
                val hecho = intent.getStringExtra(EXTRA_HECHO)
                // A "Hecho" tap only verifies that task; the periodic check does not run for this
                // broadcast.
                if (hecho != null) marcarDesdeAviso(context, hecho) else revisar(context)
            } catch (e: Exception) {
                Log.e("Conector", "Error al revisar la agenda", e)
            } finally {
                pending.finish()
            }
        }.start()
    }

    /** "Hecho" desde el aviso: verifica la tarea y, si no queda hecha, vuelve a publicar su aviso. */
    private fun marcarDesdeAviso(context: Context, key: String) {
        // A key missing from today's list, for example after the day has changed, is ignored.
        val task = tareasDeHoy(context).find { it.key == key } ?: return
        if (!verifyTask(context, task).done) {
            // Android 12+ blocks opening the app from a receiver that a notice started, so the
            // notice is posted again as the task is now: it says what to register and opens the app.
            notifyTask(context, task, null, sonar = false)
        }
    }

    private fun revisar(context: Context) {
        val ahora = LocalTime.now()
        val tareas = tareasDeHoy(context)
        val inicio = parseHora(Prefs.sleepStart(context))
        val fin = parseHora(Prefs.sleepEnd(context))
        // With start before end the window lies within one day. Otherwise it crosses midnight:
        // with 23:00 to 07:00, 02:00 counts as asleep because it is before 07:00. Equal times take
        // the second branch and count as asleep all day. An unparsable time means never asleep.
        val durmiendo = inicio != null && fin != null && if (inicio < fin)
            ahora >= inicio && ahora < fin
        else
            ahora >= inicio || ahora < fin

        // Resumen de la mañana (una sola vez al día)
        if (Prefs.sleepOn(context) && !durmiendo &&
            Prefs.avisoDia(context, "manana") != today()
        ) {
            notifyManana(context, tareas)
            Prefs.setAvisoDia(context, "manana", today())
        }

        // Macros del día para avisar cuánto falta al comer
        val macros = runCatching {
            val goal = objetivoDelDia(context, kotlinx.coroutines.runBlocking { computeBalance(context) })
            goal?.let { Nutricion.macros(context, it) }
        }.getOrNull()

        // A task whose time does not parse gives null, and null is not false, so it is never
        // reminded. A task due exactly now counts as overdue.
        val pendientes = tareas.filter { t ->
            !Prefs.isDone(context, t) &&
                    (if (esComida(t.tipo)) Nutricion.horaAviso(context, comidaDeTarea(t.tipo) ?: Comida.SNACK, parseHora(t.hora)) else parseHora(t.hora))?.isAfter(ahora) == false
        }
        // Verificación AUTOMÁTICA: si ya registraste el desayuno o el
        // entrenamiento, la tarea se marca sola y deja de insistir
        val aun = pendientes.filter { t ->
            val cumplida = when (t.verificacion) {
                "comida" -> Nutricion.registrada(context, comidaDeTarea(t.tipo) ?: Comida.SNACK)
                "entreno" -> {
                    val plan = Entreno.deHoy(context)
                    // A rest day counts as training done.
                    plan.descanso || kotlinx.coroutines.runBlocking { entrenoCumplido(context) }
                }
                else -> false
            }
            // Marking runs inside the filter, so automatic completion is saved before any notice
            // is posted. The night count below also sees it.
            if (cumplida) markTaskDone(context, t)
            !cumplida
        }
        // Vuelve a sonar solo la tarea vencida más reciente; mientras
        // duermes ningún aviso repite el sonido.
        val conSonido = if (durmiendo) null else aun.lastOrNull()

        // Un aviso por cada tarea pendiente; con la alarma activa además vibra
        aun.forEach { t -> notifyTask(context, t, macros, sonar = t == conSonido) }
        if (conSonido != null && Prefs.alarmaOn(context)) vibrar(context)

        // Resumen de la noche (una sola vez al día, al empezar tu sueño)
        if (Prefs.sleepOn(context) && durmiendo &&
            ahora.hour >= 12 &&
            Prefs.avisoDia(context, "noche") != today()
        ) {
            // Done status is read after the automatic marking above.
            val hechas = tareas.count { Prefs.isDone(context, it) }
            notifyNoche(context, hechas, tareas.size)
            Prefs.setAvisoDia(context, "noche", today())
        }
    }
}
