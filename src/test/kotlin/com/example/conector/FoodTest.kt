/*
 * Tests the Comida tab and the food functions behind it: searching the bundled base, searching
 * online through Open Food Facts and USDA, the saved extra-foods file, the day's log, and the
 * macro and plate suggestions. A StubServer starts with each test instance and stops after the
 * test. It answers for both online sources and records each request path in pedidos, which asked()
 * counts. The UI tests drive MainActivity and then read Prefs and files; the other tests call the
 * parsing, search and Nutricion functions directly.
 */
package com.example.conector

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.conector.stubs.StubServer
import java.io.File
import java.net.ServerSocket
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FoodTest {
    private val stub = StubServer.start()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun reset() = Agenda.recargar()

    @After
    fun stop() = stub.stop()

    /**
     * Counts matches without asserting anything, so it can serve as a polling condition for
     * waitUntil.
     */
    private fun SemanticsNodeInteractionsProvider.has(text: String) =
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.has(text) }

    private fun openFood() = compose.onAllNodesWithText("Comida").onFirst().performClick()

    /**
     * The search field is found by its 📖 text, and replacing its contents rather than appending
     * makes every call a fresh query.
     */
    private fun search(q: String) = compose.onNodeWithText("📖").performTextReplacement(q)

    /** How often Open Food Facts and USDA were asked. */
    private fun asked() = listOf("/search", "/fdc/v1/foods/search").map { p -> stub.pedidos.count { it == p } }

    /**
     * Scrolls the list that supports index scrolling until a node with that text is shown.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test
    fun j5_logsLunchFromBundledBaseAndMarksLunchTask() {
        openFood()
        search("arroz")
        waitFor("Arroz blanco cocido")
        compose.onNodeWithText("Arroz integral cocido").performClick()
        val grams = compose.onNodeWithText("Porción (g)")
        // An empty or zero portion disables Agregar.
        for (bad in listOf("", "0")) {
            grams.performTextReplacement(bad)
            compose.onNodeWithText("Agregar").assertIsNotEnabled()
        }
        grams.performTextReplacement("150")
        compose.onNodeWithText("185 kcal").assertExists() // 123 kcal/100 g * 150 g = 184.5
        // Choosing the lunch chip before adding tags the entry as almuerzo.
        compose.onNodeWithText("🍛 Almuerzo").performClick()
        compose.onNodeWithText("Agregar").assertIsEnabled().performClick()
        scrollTo("Arroz integral cocido · 150 g")
        compose.onNodeWithText("185 kcal").assertExists()
        // The log entry shows up asynchronously, so the test polls for it before reading it.
        compose.waitUntil(5_000) { Prefs.foodToday(ctx).isNotEmpty() }
        val r = Prefs.foodToday(ctx).single()
        assertEquals(listOf("Arroz integral cocido · 150 g", "185", "almuerzo"), listOf(r.nombre, "${r.kcal}", r.comida))
        // Logging a lunch marks today's almuerzo task as done.
        val lunch = tareasDeHoy(ctx).first { it.tipo == "almuerzo" }
        compose.waitUntil(5_000) { Prefs.isDone(ctx, lunch) }
    }

    @Test
    fun j6_onlineSearchSavesPickedFoodForOfflineUse() {
        openFood()
        search("quinoa")
        // quinoa is not in the bundled base, so the tab offers an online search through the 🔎
        // button.
        compose.onNodeWithText("No está en tu base.").assertExists()
        compose.onNodeWithText("🔎 quinoa").performClick()
        waitFor("Quinoa, cooked (USDA)")
        compose.onNodeWithText("Galletas de quinoa (Nutrisnack)").assertExists()
        assertEquals(listOf(1, 1), asked()) // each source once, and no warning when both answer
        assertTrue(compose.onAllNodesWithText("respondió", substring = true).fetchSemanticsNodes().isEmpty())
        // Picking an online food writes it to alimentos_extra.csv with its name, source and kcal,
        // which lets later searches find it offline.
        compose.onNodeWithText("Quinoa cocida (Andina)").performClick()
        compose.onNodeWithText("120 kcal por cada 100 g").assertExists()
        assertTrue(File(ctx.filesDir, "alimentos_extra.csv").readText()
            .contains("Quinoa cocida (Andina),Open Food Facts,120.0"))
        compose.onNodeWithText("← otro").performClick()

        // USDA over its hourly limit: Open Food Facts' foods are listed under USDA's message, which
        // stands alone where Open Food Facts finds nothing.
        Prefs.setUsdaKey(ctx, "LIMIT")
        // Visiting Hoy and coming back reopens Comida, so the new key is picked up.
        compose.onAllNodesWithText("Hoy").onFirst().performClick()
        openFood()
        val limite = "USDA: límite de búsquedas por hora alcanzado"
        // yogur finds Open Food Facts foods, which appear alongside USDA's message. chicken finds
        // nothing there, so the message itself is the text the test waits for.
        for ((q, found) in listOf("yogur" to "Yogur griego natural (La Granja)", "chicken" to limite)) {
            search(q)
            compose.onNodeWithText("🔎 $q").performClick()
            waitFor(found)
            compose.onNodeWithText(limite).assertExists()
        }
        // Three searches in all, quinoa, yogur and chicken, and each asked both sources once.
        assertEquals(listOf(3, 3), asked())

        // Offline: both sources point to a closed port.
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        listOf("conector.off", "conector.usda").forEach { System.setProperty(it, closed) }
        search("")
        search("quinoa")
        // While offline, the saved quinoa still comes from the local base.
        waitFor("Quinoa cocida (Andina)")
        search("tofu")
        compose.onNodeWithText("🔎 tofu").performClick()
        // With both sources down, each source's failure is reported and the two are joined with ·.
        waitFor("Open Food Facts no respondió · USDA no respondió")
        search("quinoa")
        compose.onNodeWithText("Quinoa cocida (Andina)").performClick()
        compose.onNodeWithText("Agregar").performClick()
        compose.waitUntil(5_000) { Prefs.foodToday(ctx).isNotEmpty() }
        // Adding without changing the portion logs 100 g, the food's default.
        assertEquals("Quinoa cocida (Andina) · 100 g", Prefs.foodToday(ctx).single().nombre)
    }

    @Test
    fun j7_logListRemovesEntriesAndPlateFollowsMeal() {
        // Two earlier entries, a breakfast and a dinner, seed today's log.
        Prefs.saveFood(ctx, listOf(Registro("Huevo · 100 g", 143, "desayuno", "08:10"),
            Registro("Pan · 50 g", 130, "cena", "20:05")))
        // A full profile lets objetivoDelDia compute a daily target, so Nutricion.macros returns a
        // value; computeBalance runs blocking only to feed that target.
        mapOf("peso" to "80", "estatura" to "175", "edad" to "30", "sexo" to "H")
            .forEach { (k, v) -> Prefs.setProfile(ctx, k, v) }
        val m = Nutricion.macros(ctx, objetivoDelDia(ctx, runBlocking { computeBalance(ctx) })!!)!!
        openFood()
        compose.onNodeWithText("🍳 Desayuno").performClick()
        // The plate hint follows the selected meal. SIN_SUENO is absent with the breakfast hint
        // and present with the lunch hint.
        waitFor(Nutricion.plato(m, Comida.DESAYUNO))
        assertTrue(!compose.has(Nutricion.SIN_SUENO))
        compose.onNodeWithText("🍛 Almuerzo").performClick()
        compose.onNodeWithText(Nutricion.plato(m, Comida.ALMUERZO)).assertExists()
        compose.onNodeWithText(Nutricion.SIN_SUENO).assertExists()

        scrollTo("🍲 Cena · 20:05")
        compose.onNodeWithText("🍳 Desayuno · 08:10").assertExists()
        compose.onNodeWithText("143 kcal").assertExists()
        // The first Quitar button belongs to the breakfast entry, and the assertions below confirm
        // that only Huevo is removed.
        compose.onAllNodesWithContentDescription("Quitar").onFirst().performClick()
        compose.waitForIdle()
        assertTrue(!compose.has("Huevo · 100 g"))
        compose.onNodeWithText("Pan · 50 g").assertExists()
        assertEquals(listOf("Pan · 50 g"), Prefs.foodToday(ctx).map { it.nombre })
    }

    @Test
    fun j8_onlineSourcesCardKeepsKeyAndCounts() {
        guardarAlimentoExtra(ctx, Alimento("Quinoa cocida (Andina)", "Open Food Facts", 120.0, "100 g", 100.0))
        guardarAlimentoExtra(ctx, Alimento("Tofu firme", "Proteínas", 144.0, "", 100.0))
        openFood()
        scrollTo("Clave de la API de USDA (opcional)")
        // One saved food has Open Food Facts as its category and counts as from the internet; both
        // saved foods count as added to the 50 bundled ones.
        waitFor("1 alimentos de internet guardados. Tu base: 50 incluidos y 2 agregados.")
        // The typed key is trimmed before it is saved.
        compose.onNodeWithText("Clave de la API de USDA (opcional)").performTextInput("  mi-clave ")
        assertEquals("mi-clave", Prefs.usdaKey(ctx))
        compose.onNodeWithText("mi-clave").assertExists()
    }

    @Test
    fun parseAlimentosReadsByHeaderAndDropsBadRows() {
        // Columns are located by header name in any order and a leading byte order mark is
        // ignored. Decimal commas are accepted, blank lines and rows with a bad kcal value or no
        // name are dropped, and an empty portion defaults to 100 g.
        val csv = "\uFEFFkcal_100g,Nombre,porcion_g,categoria\n" +
            "\"17,5\",Lechuga,,Verduras\n\nabc,Malo,10,X\n50,,10,X\n89,Banana,\"118,0\",Frutas\n"
        assertEquals(listOf(Alimento("Lechuga", "Verduras", 17.5, "", 100.0),
            Alimento("Banana", "Frutas", 89.0, "", 118.0)), parseAlimentos(csv))
        assertEquals(emptyList<Alimento>(), parseAlimentos(""))
    }

    @Test
    fun buscarAlimentosMatchesAllWordsPrefixFirst() {
        fun a(n: String) = Alimento(n, "", 1.0, "", 100.0)
        // The 25 extra items exist only to test the cap on results.
        val lista = listOf("Leche de arroz", "Arroz integral cocido", "Pan de arroz", "Arroz blanco cocido",
            "Plátano maduro").map(::a) + (1..25).map { a("Item $it") }
        fun names(q: String) = buscarAlimentos(lista, q).map { it.nombre }
        // Names that start with the query come first, each group in alphabetical order, and
        // matching ignores case.
        assertEquals(listOf("Arroz blanco cocido", "Arroz integral cocido", "Pan de arroz", "Leche de arroz"),
            names("ARROZ"))
        // Every word must match, in any order, and extra spaces are ignored.
        assertEquals(listOf("Arroz blanco cocido", "Arroz integral cocido"), names(" cocido  arroz "))
        // Accents are ignored in both the query and the names.
        assertEquals(listOf("Plátano maduro"), names("platano"))
        assertEquals(listOf("Plátano maduro"), names("MADURO PLÁTANO"))
        // Results stop at 20.
        assertEquals(20, names("item").size)
        // A blank query returns nothing.
        assertEquals(emptyList<String>(), names("  "))
    }

    @Test
    fun parseCsvLineHandlesQuotesAndSeparators() {
        // Quoted fields keep their separators, a doubled quote becomes a single one, and trailing
        // commas give empty fields.
        assertEquals(listOf("a", "b, c", "say \"hi\"", "", ""), parseCsvLine("a,\"b, c\",\"say \"\"hi\"\"\",,"))
        assertEquals(listOf("a", "", "b"), parseCsvLine("a,,b"))
        assertEquals(listOf("a", "b", "", "c"), parseCsvLine("a;b;;c", ';'))
        // With ';' as the separator, a comma is ordinary text, and quotes protect a ';' inside a
        // field.
        assertEquals(listOf("x;y", "z,w"), parseCsvLine("\"x;y\";z,w", ';'))
    }

    @Test
    fun onlineSourcesParseAndReportFailures() {
        // Open Food Facts products take the source as their category, a 100 g portion and their
        // kcal per 100 g.
        assertEquals(listOf(Alimento("Quinoa cocida (Andina)", "Open Food Facts", 120.0, "100 g", 100.0),
            Alimento("Galletas de quinoa (Nutrisnack)", "Open Food Facts", 432.0, "100 g", 100.0)),
            buscarOpenFoodFacts("quinoa"))
        // A query with no matching product in the stub gives an empty list.
        assertEquals(emptyList<Alimento>(), buscarOpenFoodFacts("agua mineral"))
        fun usda(q: String) = buscarUsda(q, "k").map { it.nombre to it.kcal100 }
        // USDA names get a (USDA) suffix.
        assertEquals(listOf("Quinoa, cooked (USDA)" to 120.0, "Quinoa, uncooked (USDA)" to 368.0), usda("quinoa"))
        assertEquals(listOf("Bananas, ripe and slightly ripe, raw (USDA)" to 98.0), usda("bananas"))
        assertEquals(listOf("Eggs, Grade A, Large, egg whole (USDA)" to 148.0), usda("eggs"))

        // When USDA is over its limit, buscarEnLinea still returns Open Food Facts' foods and
        // reports a single error.
        val limit = buscarEnLinea("quinoa", "LIMIT")
        assertEquals(listOf("USDA: límite de búsquedas por hora alcanzado"), limit.errores)
        assertEquals(buscarOpenFoodFacts("quinoa"), limit.alimentos)
        val ok = buscarEnLinea("quinoa", " ") // blank key falls back to DEMO_KEY
        assertEquals(emptyList<String>(), ok.errores)
        // USDA's foods are listed before those from Open Food Facts.
        assertEquals(listOf("USDA", "USDA", "Open Food Facts", "Open Food Facts"), ok.alimentos.map { it.categoria })
    }

    @Test
    fun savedFoodsJoinTheBaseWithoutDuplicates() {
        val quinoa = Alimento("Quinoa, cooked (USDA)", "USDA", 120.0, "100 g", 100.0)
        // Saving the same name twice keeps the first copy, and a name that matches a bundled food
        // apart from case is not added. The base therefore grows by one and keeps the bundled 130
        // kcal.
        guardarAlimentoExtra(ctx, quinoa)
        guardarAlimentoExtra(ctx, quinoa.copy(kcal100 = 1.0))
        guardarAlimentoExtra(ctx, Alimento("arroz BLANCO cocido", "USDA", 999.0, "100 g", 100.0))
        val todos = loadAlimentos(ctx)
        assertEquals(cantidadIncluidos(ctx) + 1, todos.size)
        assertEquals(listOf(quinoa), todos.filter { it.nombre.startsWith("Quinoa") })
        assertEquals(listOf(130.0), todos.filter { normalizar(it.nombre) == "arroz blanco cocido" }.map { it.kcal100 })
    }

    @Test
    fun nutricionMacrosPlateAndSuggestedMeal() {
        // Without a weight there are no macros.
        assertNull(Nutricion.macros(ctx, 2000.0))
        Prefs.setProfile(ctx, "peso", "60")
        // At 60 kg and 2000 kcal, protein is 120 g (2 g/kg) and fat is 48 g (0.8 g/kg). Carbs take
        // the rest: (2000 - 480 - 432) / 4 = 272.
        assertEquals(Nutricion.Macros(2000, 120, 48, 272), Nutricion.macros(ctx, 2000.0)) // no height: no cap
        Prefs.setProfile(ctx, "peso", "120")
        // At 200 cm, a BMI of 25 gives 100 kg, so protein is 200 g and fat 80 g, and carbs are
        // (2500 - 800 - 720) / 4 = 245.
        Prefs.setProfile(ctx, "estatura", "200") // capped at BMI 25: 100 kg
        assertEquals(Nutricion.Macros(2500, 200, 80, 245), Nutricion.macros(ctx, 2500.0))
        // At 1000 kcal the remainder would be negative, yet carbs stay at 50 g.
        assertEquals(50, Nutricion.macros(ctx, 1000.0)!!.carbos)

        val m = Nutricion.Macros(2000, 140, 60, 225)
        // Breakfast is 25% of 2000 kcal, lunch 35% and dinner 30%, which gives 500, 700 and 600.
        assertEquals("≈ 500 kcal: 4 huevos (o yogur natural) + avena o pan integral + 1 fruta.",
            Nutricion.plato(m, Comida.DESAYUNO))
        assertEquals("≈ 700 kcal: pollo, carne o pescado ≈ 158 g + arroz/papa ≈ 281 g cocido + medio plato de verduras.",
            Nutricion.plato(m, Comida.ALMUERZO))
        // Very low protein still suggests at least 1 egg.
        assertTrue(Nutricion.plato(m.copy(proteina = 4), Comida.DESAYUNO).contains(": 1 huevos"))
        assertEquals("≈ 600 kcal: proteína ≈ 135 g (pollo, atún, huevo, queso fresco) + verduras + poco carbohidrato.",
            Nutricion.plato(m, Comida.CENA))

        // sugerida picks a meal from the hour and from what is already logged today.
        fun at(h: Int, min: Int) = Nutricion.sugerida(ctx, LocalTime.of(h, min))
        // At noon with nothing logged it suggests lunch. Once lunch is logged, 13:00 gives a
        // snack, 18:00 gives dinner and 00:05 gives breakfast.
        assertEquals(Comida.ALMUERZO, at(12, 0))
        Prefs.saveFood(ctx, listOf(Registro("x", 1, "almuerzo", "12:00")))
        assertEquals(Comida.SNACK, at(13, 0))
        assertEquals(Comida.CENA, at(18, 0))
        assertEquals(Comida.DESAYUNO, at(0, 5))
        // With every meal already logged, the suggestion falls back to a snack.
        Prefs.saveFood(ctx, Comida.values().map { Registro("x", 1, it.clave, "12:00") })
        assertEquals(Comida.SNACK, at(8, 30))
    }
}
