/*
 * Tests the Agenda tab and the Agenda helpers under Robolectric. One UI test adds, validates,
 * edits, deletes, clears and restores events through the event dialog. The other tests call Agenda
 * and free functions directly to cover CSV import and export, day-set labels, hour parsing, and
 * how daily tasks count programming weeks and English months from a plan start date.
 * Agenda.recargar runs in the constructor, so the activity launched by the compose rule reads a
 * freshly reloaded agenda; compose.activity serves as the Context.
 */
package com.example.conector

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Width qualifiers above 320dp freeze a text field in a dialog (robolectric/robolectric#8460).
@Config(qualifiers = "h891dp")
class AgendaTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own reload.
     */
    init { Agenda.recargar() } // before the rule starts the app

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity

    private fun text(t: String) = compose.onNodeWithText(t)

    @Test
    fun addEditDeleteValidateEmptyAndRestore() {
        compose.pestana("Agenda")
        compose.onNodeWithContentDescription("Evento").performClick()
        val guardar = text("Guardar")
        val hora = text("Hora (HH:MM)")
        val que = text("Qué")
        // Guardar stays disabled until both the title and a valid hour are set. An empty form, an
        // out-of-range hour such as 25:00 and a title of only a space are each refused.
        guardar.assertIsNotEnabled()
        que.performTextInput("Leer")
        hora.performTextInput("25:00")
        guardar.assertIsNotEnabled()
        hora.assert(keyIsDefined(SemanticsProperties.Error))
        hora.performTextReplacement("21:30")
        hora.assert(keyNotDefined(SemanticsProperties.Error))
        que.performTextReplacement(" ")
        guardar.assertIsNotEnabled()
        que.performTextReplacement("Leer")
        // L, M and X select Monday to Wednesday, stored as days 1, 2 and 3, and Hábito sets the
        // type to habito, as the assertion below checks.
        for (c in listOf("L", "M", "X", "Hábito")) text(c).performClick()
        guardar.performClick()
        compose.bajarA("21:30 · Leer")
        // top reads each row's vertical position, which proves the events are listed by hour:
        // 21:30 must fall between the suggested 21:10 and 22:00 items.
        val top = { t: String -> text(t).getUnclippedBoundsInRoot().top }
        assertTrue(top("21:10 · Programación") < top("21:30 · Leer"))
        assertTrue(top("21:30 · Leer") < top("22:00 · Deja listo el almuerzo de mañana"))
        val leer = Agenda.eventos(ctx).single { it.titulo == "Leer" }
        assertEquals(Triple("habito", "21:30", setOf(1, 2, 3)), Triple(leer.tipo, leer.hora, leer.dias))

        text("21:30 · Leer").performClick()
        hora.performTextReplacement("21:45")
        guardar.performClick()
        text("21:30 · Leer").assertDoesNotExist()
        text("21:45 · Leer").performClick()
        text("Borrar").performClick()
        text("21:45 · Leer").assertDoesNotExist()
        // 18 is the size of the suggested agenda, so adding Leer and then deleting it leaves the
        // count where it started.
        assertEquals(18, Agenda.eventos(ctx).size)

        compose.bajarA("Vaciar agenda")
        text("Vaciar agenda").performClick()
        assertEquals(0, Agenda.eventos(ctx).size)
        text("22:30 · Dormir sin pantallas").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(10_000)
        text("Restablecer sugeridos").performClick()
        text("Agenda sugerida restablecida").assertExists()
        text("07:00 · Pésate en ayunas").assertExists()
        assertEquals(18, Agenda.eventos(ctx).size)
    }

    @Test
    fun csvRoundTripSeparatorsQuotingTypesAndRefusals() {
        // The title holds a comma and quotes, so the round trip must quote and escape it. Ids are
        // not compared, and the expected order is by hour: leer at 07:05 before comer at 19:15.
        val comer = Evento("a", "Comer, \"bien\"", "cena", "19:15", setOf(1, 7), 20, "http://x")
        val leer = Evento("b", "Leer", "habito", "07:05", setOf(6), 0)
        Agenda.guardar(ctx, listOf(comer, leer))
        assertEquals(listOf(leer, comer).map { it.copy(id = "") },
            Agenda.desdeCsv(Agenda.aCsv(ctx))!!.map { it.copy(id = "") })

        // Only two of the four rows survive: the row with hour 25:00 and the row with an empty
        // title are dropped. YOGA becomes otro, Cena becomes cena, 7:05 PM becomes 19:05, S-D
        // becomes days 6 and 7, and ? becomes every day.
        val l = Agenda.desdeCsv("Título;Tipo;Hora;Días\n\"Yoga; \"\"suave\"\"\";YOGA;7:05 PM;S-D\n" +
            "Tarde;otro;25:00;L\n;otro;08:00;L\nTodos;Cena;08:00;?\n")!!
        assertEquals(listOf("Yoga; \"suave\"", "Todos"), l.map { it.titulo })
        assertEquals(listOf("otro", "cena"), l.map { it.tipo })
        assertEquals(listOf("19:05", "08:00"), l.map { it.hora })
        assertEquals(listOf(setOf(6, 7), (1..7).toSet()), l.map { it.dias })
        // A header without the required columns, or empty text, makes desdeCsv return null rather
        // than an empty list.
        assertNull(Agenda.desdeCsv("titulo,dias\nX,L\n"))
        assertNull(Agenda.desdeCsv(""))
    }

    @Test
    fun diasTextoAndParseHora() {
        // All seven days, Monday to Friday and the weekend each get a name, and a single day gets
        // its full name. Any other set is listed as initials in week order, so {5, 1, 3} reads L X
        // V.
        assertEquals(listOf("Todos los días", "Lunes a viernes", "Fin de semana", "Miércoles", "L X V"),
            listOf((1..7).toSet(), (1..5).toSet(), setOf(6, 7), setOf(3), setOf(5, 1, 3)).map(::diasTexto))
        assertEquals(LocalTime.of(19, 5), parseHora("7:05 PM"))
        assertEquals(LocalTime.of(7, 5), parseHora(" 07:05:00 "))
        assertEquals(listOf(null, null, null), listOf("25:00", "7", "abc").map(::parseHora))
    }

    @Test
    fun tareasCountWeeksFromMondayAndMonthsIn30DayBlocks() {
        Prefs.setProfile(ctx, "plan_inicio", "2024-01-03") // a Wednesday
        Agenda.guardar(ctx, listOf(Evento("p", "Prog", "programacion", "21:00", (1..7).toSet(), 40),
            Evento("i", "Ing", "ingles", "20:00", setOf(4, 5), 30)))
        val tareas = { d: String -> Agenda.tareas(ctx, LocalDate.parse(d)) }
        val prog = { d: String -> tareas(d).single { it.tipo == "programacion" }.detalle }
        // The plan starts on a Wednesday, yet dates earlier in that Monday-to-Sunday week, and
        // even earlier dates, all give programming week 0. Week 1 begins on the next Monday,
        // 2024-01-08.
        for (d in listOf("2023-12-25", "2024-01-01", "2024-01-07")) assertEquals(Plan.programacion(0).first, prog(d))
        assertEquals(Plan.programacion(1).first, prog("2024-01-08"))
        // The English event runs only on days 4 and 5, so Monday 8 January has no English task.
        assertTrue(tareas("2024-01-08").none { it.tipo == "ingles" })
        // 2024-02-01 is day 29 from the start and the 1st of a month: the savings task joins in hour order.
        assertEquals(listOf("19:00", "20:00", "21:00"), tareas("2024-02-01").map { it.hora })
        // English months run in 30-day blocks from the start: 1 February is day 29, so it is still
        // month 0, and 2 February, day 30, moves to month 1.
        assertEquals("Tema del mes: ${Plan.ingles(0)}", tareas("2024-02-01").single { it.tipo == "ingles" }.detalle)
        assertEquals("Tema del mes: ${Plan.ingles(1)}", tareas("2024-02-02").single { it.tipo == "ingles" }.detalle)
    }
}
