/*
 * Tests the Entrena tab, and the Entreno, Biblioteca and plan functions behind it, under
 * Robolectric at a fixed phone size. The UI tests click chips and buttons in MainActivity and then
 * read back Prefs and Entreno. The other tests call entrenamientoDelDia, Entreno's level counters,
 * proponerGym, entrenoCumplido and Biblioteca.buscar directly. Before each test the agenda is
 * reloaded and Biblioteca's static cache is cleared by reflection. After each test the Health
 * Connect client override is dropped and any stub server is stopped, so a fake or server from one
 * test never reaches the next.
 */
package com.example.conector

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.stub
import androidx.test.core.app.ApplicationProvider
import com.example.conector.stubs.StubServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Entrena tab: today's session, progression, goal and place, gym offer, cement guide, exercise library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EntrenaTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Only the library download test starts a server here; elsewhere this stays null, which is why
     * clean uses a safe call.
     */
    private var stub: StubServer? = null

    @Before
    fun reset() {
        Agenda.recargar()
        // Biblioteca keeps its list in a static cache; files are fresh per test, so drop it.
        Biblioteca::class.java.getDeclaredField("cache").run { isAccessible = true; set(Biblioteca, null) }
    }

    @After
    fun clean() {
        // Setting the client back to null undoes health(), which installs a fake on the shared
        // Health object.
        Health.cliente = null
        stub?.stop()
    }

    private fun tab(name: String) {
        compose.onAllNodesWithText(name).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls the first scrollable container until a node matching m is brought into view.
     */
    private fun scrollTo(m: SemanticsMatcher) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m)

    /**
     * Polls for up to 10 s until some node shows t, either exactly or as a substring; waitUntil
     * fails the test if the time runs out.
     */
    private fun waitText(t: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Builds a walking session, entered by hand, that ends now and lasts min minutes; the null
     * offsets leave its time zone unset.
     */
    private fun session(min: Long) = ExerciseSessionRecord(
        Instant.now().minusSeconds(min * 60), null, Instant.now(), null, Metadata.manualEntry(),
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING, exerciseRoute = null,
    )

    /** Health Connect whose reads answer one [min]-minute session, whatever the hour (the fake filters by time). */
    private fun health(min: Long, granted: Boolean = true) {
        // The stubbed readRecords answers every read with the same one-session response. The
        // permission controller grants or withholds all permissions according to granted.
        Health.cliente = FakeHealthConnectClient(permissionController = FakePermissionController(granted)).apply {
            overrides.readRecords = stub(ReadRecordsResponse(listOf(session(min)), null))
        }
    }

    @Test
    fun j9_marksTodaysSessionDoneAndLevelsUp() {
        // Goal bajar and place casa fix which plan today's session comes from. The test reads that
        // session through Entreno.deHoy rather than assuming a particular weekday.
        Prefs.setProfile(ctx, "meta", "bajar")
        Prefs.setProfile(ctx, "lugar_ejercicio", "casa")
        val hoy = Entreno.deHoy(ctx)
        tab("Entrena")
        compose.onAllNodesWithText(hoy.titulo).onFirst().assertExists()
        if (hoy.descanso) { // Sunday: every plan rests, no button
            assertEquals("Día de descanso", hoy.titulo)
            compose.onNodeWithText(MARCAR).assertDoesNotExist()
            return
        }
        compose.onNodeWithText(MARCAR).performClick()
        waitText("¡Bien! Entrenamiento registrado")
        compose.onNodeWithText("¡Entrenamiento de hoy hecho!").assertExists()
        // Marking the session also marks as done the agenda task that is verified as entreno.
        assertTrue(Prefs.isDone(ctx, tareasDeHoy(ctx).single { it.verificacion == "entreno" }))
        // Level 1 needs 12 workouts, so 11 remain after the first.
        compose.onNodeWithText("Faltan 11 entrenamientos para subir al nivel 2").assertExists()

        // As on a later day with 11 workouts at level 1: the 12th raises the level.
        Prefs.setProfile(ctx, "entreno_${today()}", "")
        // Clearing today's entreno key lets a second mark count today, and with 11 already done at
        // level 1 this mark is the 12th.
        Prefs.setProfile(ctx, "entrenos_nivel", "11")
        // Switching to Hoy and back recomposes Entrena, so it rereads the changed Prefs.
        tab("Hoy")
        tab("Entrena")
        compose.onNodeWithText(MARCAR).performClick()
        waitText("¡Subiste de nivel! 💪")
        // The counter resets at level 2, which again needs 12 workouts.
        compose.onNodeWithText("Faltan 12 entrenamientos para subir al nivel 3").assertExists()
        compose.onNodeWithText("¡Entrenamiento de hoy hecho!").assertExists()
    }

    @Test
    fun j9_healthConnectMinutesCompleteTheSessionOnEntering() {
        val hoy = Entreno.deHoy(ctx)
        // One minute more than today's planned session, so the Health Connect reading alone should
        // complete it.
        health(hoy.minutos + 1L)
        tab("Entrena")
        if (hoy.descanso) {
            compose.onAllNodesWithText("Día de descanso").onFirst().assertExists()
            // On a rest day the reading marks nothing as done.
            assertFalse(Entreno.hechoHoy(ctx))
        } else {
            waitText("¡Entrenamiento de hoy hecho!")
            compose.onNodeWithText(MARCAR).assertDoesNotExist()
            // A session completed through Health Connect counts as one workout toward the level.
            assertEquals(1, Entreno.hechosEnNivel(ctx))
        }
    }

    @Test
    fun j10_progressCardAndWeekByLevel() {
        // Level 2 with 5 done leaves 12 - 5 = 7 to reach level 3.
        Prefs.setProfile(ctx, "nivel_ejercicio", "2")
        Prefs.setProfile(ctx, "entrenos_nivel", "5")
        tab("Entrena")
        compose.onNodeWithText("Faltan 7 entrenamientos para subir al nivel 3").assertExists()
        scrollTo(hasText("Nivel 2"))
        // For each day from Monday (index 0) to Sunday, the weekly list must show the day's name
        // and either the rest title or the title, minutes and detail line, exactly as
        // entrenamientoDelDia builds them for goal bajar at home.
        NOMBRES.forEachIndexed { dow, dia ->
            val e = entrenamientoDelDia(MetaEjercicio.BAJAR, 2, dow, Lugar.CASA)
            scrollTo(hasText(dia))
            scrollTo(hasText(if (e.descanso) e.titulo else "${e.titulo} · ${e.minutos} min: ${e.detalle}"))
        }
    }

    @Test
    fun j11_goalAndPlaceChipsChangeThePlan() {
        tab("Entrena")
        // Every goal value and every place value has a chip labelled with its etiqueta.
        MetaEjercicio.entries.forEach { compose.onNodeWithText(it.etiqueta).assertExists() }
        Lugar.entries.forEach { compose.onNodeWithText(it.etiqueta).assertExists() }
        // Clicking the Gimnasio chip stores the place immediately, as Entreno.lugar shows.
        compose.onNodeWithText("Gimnasio").performClick()
        assertEquals(Lugar.GYM, Entreno.lugar(ctx))
        // Monday is EMPUJE in every plan; at the gym it uses machines.
        scrollTo(hasText("Lunes"))
        scrollTo(hasText("press de pecho en máquina", substring = true))
        scrollTo(hasText("Ganar músculo"))
        compose.onNodeWithText("Ganar músculo").performClick()
        assertEquals(MetaEjercicio.MUSCULO, Entreno.meta(ctx))
        scrollTo(hasText("3x10-12", substring = true)) // 3 series: the muscle plan's week
    }

    @Test
    fun j12_gymOfferAfter36WorkoutsIsAskedOnce() {
        // Level 4 with 0 done means three finished levels of 12, which is 36 workouts, so the gym
        // offer shows.
        Prefs.setProfile(ctx, "nivel_ejercicio", "4")
        Prefs.setProfile(ctx, "entrenos_nivel", "0")
        tab("Entrena")
        compose.onNodeWithText("¿Pasas al gimnasio?").assertExists()
        // Accepting the offer moves the place to GYM and hides the card.
        compose.onNodeWithText("Sí, al gimnasio").performClick()
        compose.onNodeWithText("¿Pasas al gimnasio?").assertDoesNotExist()
        assertEquals(Lugar.GYM, Entreno.lugar(ctx))
        // Back at home later: still not offered again.
        Entreno.setLugar(ctx, Lugar.CASA)
        tab("Hoy")
        tab("Entrena")
        compose.onNodeWithText("¿Pasas al gimnasio?").assertDoesNotExist()
    }

    @Test
    fun j13_cementGuideOpensYoutubeSearch() {
        // The cement weights guide is shown for the PESAS place.
        Entreno.setLugar(ctx, Lugar.PESAS)
        tab("Entrena")
        scrollTo(hasText("Haz tus pesas de cemento"))
        compose.onAllNodesWithText("Buscar vídeo en YouTube").onLast().performClick()
        // Robolectric records the started activity instead of launching it. The intent must be a
        // VIEW of a YouTube search URL whose query words are joined by +.
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString!!.contains("youtube.com/results?search_query=como+hacer+pesas+de+cemento"))
    }

    @Test
    fun j14_exerciseLibraryDownloadsAndFilters() {
        // Starting a stub and stopping it at once leaves a URL where nothing listens. The
        // conector.wger property points the library download there, so the download fails with a
        // connection error.
        val dead = StubServer.start().run { stop(); url }
        System.setProperty("conector.wger", dead) // nothing listens there
        tab("Entrena")
        scrollTo(hasText("Descargar (gratis)"))
        compose.onNodeWithText("Descargar (gratis)").performClick()
        waitText("Connection refused", substring = true)
        // After the failure the button is enabled again, so the user can retry.
        compose.onNodeWithText("Descargar (gratis)").assertIsEnabled()

        // The new stub is kept in the field so that clean stops it.
        stub = StubServer.start()
        compose.onNodeWithText("Descargar (gratis)").performClick()
        waitText("9 ejercicios guardados de wger.de.")
        scrollTo(hasText("Buscar ejercicio"))
        compose.onNodeWithText("Buscar ejercicio").performTextInput("sentadilla")
        // Searching for sentadilla leaves a single match, and opening it offers both a video link
        // and an image link.
        compose.onNodeWithText("1 resultados").assertExists()
        scrollTo(hasText("Sentadilla"))
        compose.onNodeWithText("Sentadilla").performClick()
        compose.onNodeWithText("Ver vídeo").assertExists()
        compose.onNodeWithText("Ver imagen").assertExists()
        compose.onNodeWithText("Buscar ejercicio").performTextClearance()
        scrollTo(hasText("Pecho"))
        compose.onNodeWithText("Pecho").performClick()
        // The Pecho category holds 2 exercises. Adding the Sin pesas filter leaves 1, Flexiones,
        // which has a video but no image.
        compose.onNodeWithText("2 resultados").assertExists()
        compose.onNodeWithText("Sin pesas").performClick()
        compose.onNodeWithText("1 resultados").assertExists()
        scrollTo(hasText("Flexiones"))
        compose.onNodeWithText("Flexiones").performClick()
        compose.onNodeWithText("Ver vídeo").assertExists()
        compose.onNodeWithText("Ver imagen").assertDoesNotExist()
    }

    @Test
    fun sessionRulesByGoalLevelAndPlace() {
        // d wraps entrenamientoDelDia with home as the default place; the day index starts at 0
        // for Monday.
        fun d(m: MetaEjercicio, n: Int, dia: Int, l: Lugar = Lugar.CASA) = entrenamientoDelDia(m, n, dia, l)
        val b1 = d(MetaEjercicio.BAJAR, 1, 0)
        assertEquals("Tren superior (empuje)", b1.titulo)
        assertTrue(b1.detalle.endsWith("flexiones en la pared, fondos en silla, flexiones con rodillas apoyadas · 2x8"))
        assertEquals(20, b1.minutos)
        // Out-of-range values are clamped: level 0 acts as level 1, day -3 as Monday, and further
        // below day 9 acts as Sunday.
        assertEquals(b1, d(MetaEjercicio.BAJAR, 0, 0))
        assertEquals(b1, d(MetaEjercicio.BAJAR, 1, -3))
        // Series and reps grow with goal and level: muscle at level 4 gives 6 series of 14, and
        // recomposition at level 2 on Wednesday gives 3 of 10.
        assertTrue(d(MetaEjercicio.MUSCULO, 4, 0).detalle.contains(" · 6x14"))
        assertTrue(d(MetaEjercicio.RECOMP, 2, 2).detalle.contains(" · 3x10"))
        // Gym sessions swap in dumbbell or machine exercises with a rep range, and they end with a
        // hint to add load.
        val gym = d(MetaEjercicio.BAJAR, 3, 0, Lugar.GYM)
        assertTrue(gym.detalle.contains("press de banca con mancuernas") && gym.detalle.contains("3x10-12\n"))
        assertTrue(gym.detalle.endsWith("sube 1-2 kg."))
        assertTrue(d(MetaEjercicio.BAJAR, 1, 4, Lugar.PESAS).busqueda.contains("con mancuernas caseras"))
        // Level 8 at home switches to harder variations at 4x18, adds an advanced-level note and
        // lasts 50 minutes; the gym version of that session has no such note.
        val avanzado = d(MetaEjercicio.BAJAR, 8, 0)
        assertTrue(avanzado.detalle.contains("flexiones arqueras") && avanzado.detalle.contains("4x18\nNivel avanzado"))
        assertEquals(50, avanzado.minutos)
        assertFalse(d(MetaEjercicio.BAJAR, 8, 0, Lugar.GYM).detalle.contains("Nivel avanzado"))
        // Duration depends on goal and day: bajar's Tuesday lasts 24 minutes where mantener's
        // lasts 20, and bajar's Saturday cardio lasts 34.
        assertEquals(24, d(MetaEjercicio.BAJAR, 1, 1).minutos)
        assertEquals(20, d(MetaEjercicio.MANTENER, 1, 1).minutos)
        assertEquals(34, d(MetaEjercicio.BAJAR, 1, 5).minutos)
        assertEquals(55, d(MetaEjercicio.BAJAR, 20, 0).minutos) // extra minutes stop at level 9
        assertEquals(75, d(MetaEjercicio.RECOMP, 20, 5).minutos) // and cardio at level 10
        // Under mantener, Saturday becomes 15 minutes of active rest.
        val mov = d(MetaEjercicio.MANTENER, 1, 5)
        assertEquals("Descanso activo" to 15, mov.titulo to mov.minutos)
        // Sunday (6) is a rest day for every goal. Days past 6 give the same rest, and a rest day
        // has no video search text.
        for (m in MetaEjercicio.entries) {
            assertTrue(d(m, 3, 6).descanso)
            assertEquals(d(m, 3, 6), d(m, 3, 9))
            assertEquals("", d(m, 3, 6).busqueda)
        }
    }

    @Test
    fun completarHoyLevelsUpAtTwelveAndCountsOncePerDay() {
        // Starting from 10 done, the first call counts the 11th workout and a second call on the
        // same day counts nothing. Both calls return false because no level is gained.
        Prefs.setProfile(ctx, "entrenos_nivel", "10")
        assertFalse(Entreno.completarHoy(ctx))
        assertFalse(Entreno.completarHoy(ctx))
        assertEquals(11, Entreno.hechosEnNivel(ctx))
        assertTrue(Entreno.hechoHoy(ctx))
        Prefs.setProfile(ctx, "entreno_${today()}", "") // as on the next day
        // The 12th workout returns true, moves the user to level 2 and resets the level count,
        // while the total keeps all 12.
        assertTrue(Entreno.completarHoy(ctx))
        assertEquals(2, Entreno.nivel(ctx))
        assertEquals(0, Entreno.hechosEnNivel(ctx))
        assertEquals(12, Entreno.total(ctx))
        assertEquals(12, Entreno.faltanParaSubir(ctx))
    }

    @Test
    fun gymIsProposedOnlyAtHomeAfter36AndUndecided() {
        // The total is 12 for each finished level plus the current count: 2 × 12 + 11 = 35, one
        // below the offer threshold of 36.
        Prefs.setProfile(ctx, "nivel_ejercicio", "3")
        Prefs.setProfile(ctx, "entrenos_nivel", "11")
        assertFalse(Entreno.proponerGym(ctx)) // 35
        Prefs.setProfile(ctx, "entrenos_nivel", "12")
        assertTrue(Entreno.proponerGym(ctx))
        // The offer shows only at home, so it is not proposed with PESAS.
        Entreno.setLugar(ctx, Lugar.PESAS)
        assertFalse(Entreno.proponerGym(ctx))
        Entreno.setLugar(ctx, Lugar.CASA)
        // Declining the gym sets the place to PESAS and stores the answer, so returning home does
        // not bring the offer back.
        Entreno.decidirGym(ctx, false)
        assertEquals(Lugar.PESAS, Entreno.lugar(ctx))
        Entreno.setLugar(ctx, Lugar.CASA)
        assertFalse(Entreno.proponerGym(ctx))
    }

    @Test
    fun entrenoCumplidoNeedsPermissionsAndEnoughMinutes() = runBlocking {
        // Today's planned minutes, which Health Connect must reach with permissions granted.
        val min = Entreno.deHoy(ctx).minutos.toLong()
        // Enough minutes but no permission gives false.
        health(min + 5, granted = false)
        assertFalse(entrenoCumplido(ctx))
        // One minute short, with a floor of 1, also gives false.
        health((min - 1).coerceAtLeast(1))
        assertFalse(entrenoCumplido(ctx))
        assertFalse(Entreno.hechoHoy(ctx))
        Entreno.completarHoy(ctx)
        assertTrue(entrenoCumplido(ctx)) // done by hand counts, even on a rest day
    }

    @Test
    fun bibliotecaSearchFilters() {
        // ej builds an exercise from an id, a name, a category and its equipment, leaving the
        // other fields empty.
        fun ej(id: Int, n: String, c: String, vararg e: String) = Ejercicio(id, n, "", c, e.toList(), "")
        val lista = listOf(
            ej(1, "Elevación de talones", "Pantorrillas"), ej(2, "Sentadilla", "Piernas", "Sin equipo"),
            ej(3, "Plancha", "Abdomen", "Colchoneta"), ej(4, "Prensa", "Piernas", "Máquina"),
        )
        fun ids(t: String, c: String?, s: Boolean) = Biblioteca.buscar(lista, t, c, s).map { it.id }
        // Search ignores case, accents and surrounding spaces, so ELEVACION matches Elevación.
        assertEquals(listOf(1), ids("  ELEVACION ", null, false))
        // A category on its own lists its exercises in name order, so Prensa comes before
        // Sentadilla.
        assertEquals(listOf(4, 2), ids("", "Piernas", false))
        // The no-weights flag drops Prensa's machine and keeps the exercises with no equipment,
        // Sin equipo or a mat, sorted by name.
        assertEquals(listOf(1, 3, 2), ids("", null, true))
        // All three filters combine: the letter a in the name, the Piernas category and no weights
        // leave only Sentadilla.
        assertEquals(listOf(2), ids("a", "Piernas", true))
        assertTrue("Piernas" in Biblioteca.categorias)
    }

    @Test
    fun metaAndPlaceFallbacks() {
        // Unknown goal text falls back to BAJAR, and empty place text falls back to CASA.
        assertEquals(MetaEjercicio.BAJAR, metaEjercicioDe("otra"))
        assertEquals(MetaEjercicio.RECOMP, metaEjercicioDe("recomp"))
        assertEquals(Lugar.CASA, lugarDe(""))
        assertEquals(Lugar.PESAS, lugarDe("pesas"))
        // Without an explicit choice, the goal follows the profile's meta: nothing gives BAJAR,
        // subir gives MUSCULO and mantener gives MANTENER.
        assertEquals(MetaEjercicio.BAJAR, Entreno.meta(ctx))
        Prefs.setProfile(ctx, "meta", "subir")
        assertEquals(MetaEjercicio.MUSCULO, Entreno.meta(ctx))
        Prefs.setProfile(ctx, "meta", "mantener")
        assertEquals(MetaEjercicio.MANTENER, Entreno.meta(ctx))
        Entreno.setMeta(ctx, MetaEjercicio.RECOMP) // an explicit choice wins
        assertEquals(MetaEjercicio.RECOMP, Entreno.meta(ctx))
    }

    private companion object {
        const val MARCAR = "Marcar entrenamiento de hoy como hecho"
        /**
         * Indexed 0 to 6 to match the day argument of entrenamientoDelDia.
         */
        val NOMBRES = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
    }
}
