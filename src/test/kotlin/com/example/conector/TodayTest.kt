/*
 * Checks the Hoy tab and the functions behind it: tareasDeHoy, verifyTask, Agenda.tareas for a
 * given date, sugerencia and Prefs.bmr. An ExternalResource rule clears the agenda cache ahead of
 * the Compose rule, so each launch reads the default agenda unless a test saves another. Tests
 * that save one switch tabs and back so Hoy reloads it. UI helpers scroll the list to a task, tap
 * a button inside that task's card, and let the snackbar time out, since it hides the bottom of
 * the list.
 */
package com.example.conector

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TodayTest {
    // Clears the agenda cache before the activity reads it (a @Before would run after the launch).
    @get:Rule(order = 0)
    val limpio = object : ExternalResource() { override fun before() = Agenda.recargar() }

    /**
     * Order 1 makes the launch follow the clean-up in limpio.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity

    /**
     * Unlike an assertion, this returns false instead of failing when no node has the text.
     */
    private fun ver(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun scroll(m: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(m)
    /**
     * Takes the first match because a tab label's text can also appear on the screen.
     */
    private fun tab(t: String) = compose.onAllNodesWithText(t).onFirst().performClick()

    /** The button [boton] inside the card of the task [tarea]. */
    private fun tocar(tarea: String, boton: String) {
        scroll(hasText(tarea))
        // The button must share a parent with a node holding the task's title. This picks the
        // button of that card and not a same-named button elsewhere.
        compose.onNode(hasText(boton) and hasParent(hasAnyChild(hasText(tarea)))).performClick()
    }

    /** Checks the snackbar, then lets it time out: it covers the bottom of the list meanwhile. */
    private fun snack(m: String) {
        compose.onNodeWithText(m).assertExists()
        compose.mainClock.advanceTimeBy(5_000)
    }

    /**
     * These values give the BMR of 1648.75 that bmrDelPerfil and j4SugerenciaSegunLaHora expect.
     */
    private fun perfil() = listOf("peso" to "70", "estatura" to "175", "edad" to "30", "sexo" to "H")
        .forEach { (k, v) -> Prefs.setProfile(ctx, k, v) }

    @Test
    fun j1ListaLasTareasDeHoy() {
        // A second "Cena" at 19:15 every day repeats a suggested event: Hoy lists that task once.
        Agenda.guardar(ctx, Agenda.eventos(ctx) + Evento("x", "Cena", "cena", "19:15", (1..7).toSet(), 20))
        // Leaving Hoy and coming back makes it read the saved agenda.
        tab("Agenda"); tab("Hoy")
        val tareas = tareasDeHoy(ctx)
        assertEquals(1, tareas.count { it.tarea == "Cena" })
        compose.onNodeWithText("0 de ${tareas.size}").assertExists()
        for (t in tareas) {
            scroll(hasText(t.tarea))
            // The minutes suffix only shows for tasks with a positive duration.
            val min = if (t.minutos > 0) " · ${t.minutos} min" else ""
            assertTrue(t.tarea, ver("${t.hora} · ${ReminderReceiver.emoji(t.tipo)} ${nombreTipo(t.tipo)}$min"))
            assertTrue(t.detalle.isBlank() || ver(t.detalle))
        }
        scroll(hasText("Cena"))
        // After scrolling to it, only one node reads Cena, so the duplicate event didn't add a
        // card.
        assertEquals(1, compose.onAllNodesWithText("Cena").fetchSemanticsNodes().size)
    }

    @Test
    fun j2MarcaVerificaYVaAComida() {
        val n = tareasDeHoy(ctx).size
        // Hecho marks a plain task and raises the counter to "1 de n"; Deshacer brings it back to
        // "0 de n".
        tocar("Dormir sin pantallas", "Hecho")
        snack("¡Tarea completada!")
        scroll(hasText("1 de $n"))
        tocar("Dormir sin pantallas", "Deshacer")
        scroll(hasText("0 de $n"))

        tocar("Entrenamiento", "Hecho")
        snack("¡Entrenamiento hecho!")
        compose.onNode(hasText("Deshacer") and hasParent(hasAnyChild(hasText("Entrenamiento")))).assertExists()
        // Entrenamiento counts as done today only when today's plan isn't a rest day.
        assertEquals(!Entreno.deHoy(ctx).descanso, Entreno.hechoHoy(ctx))

        // A meal task offers Registrar, which opens the Comida tab instead of marking the task.
        tocar("Cena", "Registrar")
        compose.onNodeWithText("Agregar comida").assertExists()
        assertFalse(tareasDeHoy(ctx).any { it.tarea == "Cena" && Prefs.isDone(ctx, it) })
    }

    @Test
    fun j3AbreElEnlaceDeLaTarea() {
        val url = "https://example.com/blog"
        Agenda.guardar(ctx, listOf(Evento("w", "Leer el blog", "otro", "10:00", (1..7).toSet(), 0, url)))
        tab("Comida"); tab("Hoy")
        tocar("Leer el blog", "Abrir")
        val shadow = shadowOf(ctx)
        // Activities started earlier, such as the permission request, are drained until the VIEW
        // intent for the task's link turns up.
        assertTrue(generateSequence { shadow.nextStartedActivity }
            .any { it.action == Intent.ACTION_VIEW && it.dataString == url })
    }

    @Test
    fun j4SugerenciaSegunLaHora() {
        perfil()
        tab("Comida"); tab("Hoy")
        val b = runBlocking { computeBalance(ctx) }
        assertEquals(Balance(0, 0.0, 0.0, 1648.75, false), b)
        // The hour a minute from now is kept too, as the clock can pass into the next hour while
        // the test waits.
        val horas = listOf(LocalTime.now().hour, LocalTime.now().plusMinutes(1).hour)
        // Before 14 h with nothing eaten, the remaining amount is the floored target of 1648.
        if (horas[0] < 14) assertEquals("Te quedan 1648 kcal para hoy", sugerencia(ctx, b, horas[0]).titulo)
        compose.waitUntil(5_000) { horas.any { ver(sugerencia(ctx, b, it).titulo) } }
    }

    @Test
    fun verifyTaskPorTipo() {
        val t = tareasDeHoy(ctx)
        fun de(titulo: String) = t.first { it.tarea == titulo }
        val cena = de("Cena")
        // A meal task is verified only by a logged meal of its type; until then it stays undone.
        assertEquals(VerifyResult(false, "Registra tu cena en la pestaña Comida y se marca solo"), verifyTask(ctx, cena))
        assertFalse(Prefs.isDone(ctx, cena))
        Prefs.saveFood(ctx, listOf(Registro("Sopa", 300, "cena", "19:30")))
        assertEquals(VerifyResult(true, "¡Cena registrado!"), verifyTask(ctx, cena))
        assertEquals(VerifyResult(true, "¡Entrenamiento hecho!"), verifyTask(ctx, de("Entrenamiento")))
        assertEquals(!Entreno.deHoy(ctx).descanso, Entreno.hechoHoy(ctx))
        // A task with no check of its own is always verified.
        assertEquals(VerifyResult(true, "¡Tarea completada!"), verifyTask(ctx, de("Dormir sin pantallas")))
        assertTrue(t.filter { it.tarea in setOf("Cena", "Entrenamiento", "Dormir sin pantallas") }
            .all { Prefs.isDone(ctx, it) })
    }

    @Test
    fun tareasDeUnaFecha() {
        Prefs.setProfile(ctx, "plan_inicio", "2024-01-03") // a Wednesday
        fun dia(f: String) = Agenda.tareas(ctx, LocalDate.parse(f))
        fun List<Task>.de(titulo: String) = first { it.tarea == titulo }
        val mie = dia("2024-01-03")
        assertEquals(listOf("Desayuno", "Almuerzo", "Repaso de inglés en Duolingo", "Entrenamiento", "Cena",
            "Clase de inglés", "Programación", "Deja listo el almuerzo de mañana", "Dormir sin pantallas"),
            mie.map { it.tarea })
        assertEquals("3 huevos revueltos con tomate + 1 tortilla o pan integral + 1 fruta", mie.de("Desayuno").detalle)
        assertEquals("Instala Python y VS Code, y crea tu cuenta de GitHub", mie.de("Programación").detalle)
        assertEquals("https://code.visualstudio.com/", mie.de("Programación").app)
        // On Saturday, breakfast moves to 09:00 and the programming project takes the English
        // class's place.
        val sab = dia("2024-01-06")
        assertEquals("09:00", sab.de("Desayuno").hora)
        assertTrue(sab.any { it.tarea == "Proyecto de programación" } && sab.none { it.tarea == "Clase de inglés" })
        // The week counter goes up on Monday, the month counter every 30 days.
        assertEquals("CS50P semana 0: funciones y variables", dia("2024-01-08").de("Programación").detalle)
        val feb1 = dia("2024-02-01")
        // The monthly saving task appears on the first of the month, between Entrenamiento and
        // Cena.
        assertEquals(listOf("Entrenamiento", "Aparta el ahorro del mes", "Cena"), feb1.map { it.tarea }.subList(3, 6))
        assertEquals("Tema del mes: abecedario y sonidos", feb1.de("Clase de inglés").detalle)
        // Thirty days after plan_inicio the month topic moves on, and the saving task, kept to the
        // first of the month, is gone.
        assertEquals("Tema del mes: saludos y presentarte", dia("2024-02-02").de("Clase de inglés").detalle)
        assertTrue(dia("2024-02-02").none { it.tarea == "Aparta el ahorro del mes" })
    }

    @Test
    fun sugerenciaPorCaso() {
        // bmr defaults to 1648.75 and burned values stay zero, so what is spent is 1648.75 × 1.2 =
        // 1978.5.
        fun s(comido: Int, hora: Int, bmr: Double? = 1648.75) = sugerencia(ctx, Balance(comido, 0.0, 0.0, bmr, false), hora)
        assertEquals("Completa tu perfil", s(0, 10, null).titulo)
        // At 14 h with only 200 kcal logged, the suggestion asks whether meals were noted.
        assertEquals("¿Anotaste tus comidas?", s(200, 14).titulo)
        // The default goal's 80 % of 1978.5 is 1582.8, which is under the BMR. The target is
        // therefore held at 1648.75 and shown truncated as 1648.
        assertEquals("Te quedan 1648 kcal para hoy", s(0, 13).titulo)
        // 1648.75 − 1500 leaves 148.
        assertEquals("Te quedan 148 kcal para hoy", s(1500, 18).titulo)
        val pasado = s(2000, 9)
        // 2000 − 1648.75 = 351.25, shown as 351.
        assertEquals("Te pasaste 351 kcal de tu meta", pasado.titulo)
        assertTrue(pasado.texto.contains("caminata rápida de 67 min o trote suave de 41 min"))
        // At 19 h, 1000 kcal is low enough to warn.
        assertEquals(Tono.AVISO, s(1000, 19).tono)
        assertEquals("Comiste poco hoy", s(1000, 19).titulo)
        assertEquals("¡Vas perfecto!", s(1500, 21).titulo)
        Entreno.setMeta(ctx, MetaEjercicio.MUSCULO) // target 1978.5 × 1.1
        // With MUSCULO, 2176.35 − 1000 leaves 1176 short, while 2000 eaten counts as on track.
        assertEquals("Te faltan 1176 kcal para subir de peso", s(1000, 20).titulo)
        assertEquals("¡Vas perfecto!", s(2000, 20).titulo)
    }

    @Test
    fun bmrDelPerfil() {
        // With no profile there is no BMR.
        assertNull(Prefs.bmr(ctx))
        perfil()
        assertEquals(1648.75, Prefs.bmr(ctx)!!, 1e-9)
        Prefs.setProfile(ctx, "sexo", " m ")
        Prefs.setProfile(ctx, "peso", "70,5")
        // The expected value reads " m " as female, 166 below the male value. It reads the decimal
        // comma in "70,5" as half a kilo more, which adds 5.
        assertEquals(1648.75 - 166 + 5, Prefs.bmr(ctx)!!, 1e-9)
        Prefs.setProfile(ctx, "edad", "")
        // An empty age again leaves no BMR.
        assertNull(Prefs.bmr(ctx))
    }
}
