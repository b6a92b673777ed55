package com.example.conector

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private val todos = (1..7).toSet()

    @Before
    fun setUp() {
        Agenda.recargar()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun titulos() =
        shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet()

    /** Sends the broadcast to the manifest receiver and waits for its worker thread. */
    private fun enviar(hecho: String? = null) {
        val antes = Thread.getAllStackTraces().keys
        ctx.sendBroadcast(Intent(ctx, ReminderReceiver::class.java).apply { hecho?.let { putExtra("hecho", it) } })
        shadowOf(Looper.getMainLooper()).idle()
        (Thread.getAllStackTraces().keys - antes).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
    }

    /** Sleep from [desde] to [hasta] hours after now; the receiver wraps windows past midnight. */
    private fun sueno(desde: Long, hasta: Long) {
        val f = DateTimeFormatter.ofPattern("HH:mm")
        Prefs.setSleepStart(ctx, LocalTime.now().plusHours(desde).format(f))
        Prefs.setSleepEnd(ctx, LocalTime.now().plusHours(hasta).format(f))
    }

    @Test
    fun j21AvisaLasTareasVencidas() {
        sueno(1, 2)
        Agenda.guardar(ctx, listOf(
            Evento("a", "Leer", "otro", "00:00", todos, 0),
            Evento("b", "Ya hecha", "otro", "00:00", todos, 0),
            Evento("c", "Cena", "cena", "00:00", todos, 0),
            Evento("d", "Almuerzo", "almuerzo", "00:00", todos, 0),
            Evento("e", "Luego", "habito", "23:59", todos, 0)))
        val t = tareasDeHoy(ctx).associateBy { it.tarea }
        Prefs.markDone(ctx, t.getValue("Ya hecha").key)
        Prefs.saveFood(ctx, listOf(Registro("Sopa", 300, "cena", "00:05")))
        val esperado = mutableSetOf("☀️ Buenos días: hoy tienes 5 tareas", "✅ Leer · 00:00", "🍽️ Almuerzo · 00:00")
        if (LocalTime.now() >= LocalTime.of(23, 59)) esperado += "🌙 Luego · 23:59"
        enviar()
        assertEquals(esperado, titulos())
        assertTrue(Prefs.isDone(ctx, t.getValue("Cena")))

        // Once a day: a later check posts the pending tasks again but no second morning summary.
        nm.cancelAll()
        enviar()
        assertEquals(esperado - "☀️ Buenos días: hoy tienes 5 tareas", titulos())

        // "Hecho" on a notice marks its task and takes only that notice away.
        val leer = t.getValue("Leer")
        enviar(hecho = leer.key)
        assertTrue(Prefs.isDone(ctx, leer))
        assertNull(shadowOf(nm).getNotification(leer.key.hashCode()))
        assertNotNull(shadowOf(nm).getNotification(t.getValue("Almuerzo").key.hashCode()))
    }

    @Test
    fun hechoQueNoSeVerificaPideRegistrar() {
        sueno(1, 2)
        Agenda.guardar(ctx, listOf(Evento("a", "Fruta", "otro", "00:00", todos, 0)))
        enviar()
        // The event becomes a snack after its notice was posted, so "Hecho" can't verify it: the
        // notice then offers "Registrar", as the receiver can't open the app itself.
        Agenda.guardar(ctx, listOf(Evento("a", "Fruta", "merienda", "00:00", todos, 0)))
        val fruta = tareasDeHoy(ctx).single()
        enviar(hecho = fruta.key)
        assertFalse(Prefs.isDone(ctx, fruta))
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals(listOf("Registrar"),
            shadowOf(nm).getNotification(fruta.key.hashCode()).actions.map { it.title.toString() })
    }

    @Test
    fun resumenesSegunElSueno() {
        sueno(-1, 1)
        Agenda.guardar(ctx, listOf(Evento("a", "Leer", "otro", "00:00", todos, 0)))
        // The night summary only comes from noon on, once a day; asleep, no morning summary.
        val noche = if (LocalTime.now().hour >= 12) setOf("🌙 Hora de dormir") else emptySet()
        enviar()
        assertEquals(setOf("✅ Leer · 00:00") + noche, titulos())
        if (noche.isNotEmpty()) assertEquals("Hoy hiciste 0 de 1 tareas",
            shadowOf(nm).getNotification(9002).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        nm.cancelAll()
        enviar()
        assertEquals(setOf("✅ Leer · 00:00"), titulos())
        sueno(1, 2)
        enviar()
        assertTrue(titulos().contains("☀️ Buenos días: hoy tienes 1 tareas"))
    }

    @Test
    fun avisoDeComidaTrasLaHoraAprendida() {
        // Three earlier days with lunch at 12:10, 12:40 and 13:10: learned 12:40, notice at 13:25.
        val p = ctx.getSharedPreferences("conector", 0).edit()
        for ((d, h) in listOf(1L to "12:10", 2L to "12:40", 3L to "13:10"))
            p.putString("food_${LocalDate.now().minusDays(d)}", """[{"n":"Arroz","kcal":400,"m":"almuerzo","h":"$h"}]""")
        p.apply()
        assertEquals(LocalTime.of(13, 25), Nutricion.horaAviso(ctx, Comida.ALMUERZO, LocalTime.NOON))
        assertEquals(LocalTime.NOON, Nutricion.horaAviso(ctx, Comida.CENA, LocalTime.NOON))
    }
}
