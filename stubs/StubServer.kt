// Local stand-in for wger.de, Open Food Facts and USDA FoodData Central, used by the tests and by the
// app's start under Robolectric (the real hosts can't be reached from this machine). It listens on
// 127.0.0.1 on a free port and answers from its own small data, imitating the shape of the real APIs.
package com.example.conector.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer

/**
 * Serves canned JSON for three search APIs from an in-process HTTP server on a free loopback port.
 * start binds the server, sends every path to handle, and writes the base URL into the three
 * system properties, which stop clears again. handle records each path in pedidos before
 * dispatching, so rejected and unknown requests are counted too. Any exception becomes a 500 whose
 * detail is the exception's text.
 */
class StubServer private constructor(private val server: HttpServer) {
    val url: String = "http://127.0.0.1:${server.address.port}"

    /** Paths asked so far, so that a test can count the calls to each source. */
    val pedidos = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun stop() {
        server.stop(0)
        PROPERTIES.forEach { System.clearProperty(it) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val params = parseQuery(ex.requestURI.rawQuery)
            pedidos.add(path)
            when {
                // Only GET is answered here, and this check runs before any path is matched.
                // FoodData Central's real search endpoint also accepts POST with a JSON body, but
                // this stub answers such a request with 405.
                ex.requestMethod != "GET" -> send(ex, 405, """{"detail":"Method not allowed."}""")
                path == "/api/v2/exerciseinfo" -> send(ex, 200, exercisePage(params))
                path == "/search" -> send(ex, 200, offSearch(params))
                path == "/fdc/v1/foods/search" -> usdaSearch(ex, params)
                else -> send(ex, 404, """{"detail":"Not found."}""")
            }
        } catch (e: Exception) {
            send(ex, 500, """{"detail":${q(e.toString())}}""")
        }
    }

    // wger: paginated like Django REST framework, with a server-side maximum page size.
    private fun exercisePage(params: Map<String, String>): String {
        val limit = (params["limit"]?.toIntOrNull() ?: 20).coerceIn(1, MAX_PAGE)
        val offset = (params["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val page = EXERCISES.drop(offset).take(limit)
        // The page links are rebuilt from limit and offset alone. Django REST framework instead
        // keeps the request's other query parameters, so a filter such as language is dropped from
        // next and previous here but kept there.
        val base = "$url/api/v2/exerciseinfo/?limit=$limit&offset="
        val next = if (offset + limit < EXERCISES.size) q(base + (offset + limit)) else "null"
        // When offset minus limit is zero or less, this writes offset=0. Django REST framework's
        // limit-offset pagination instead removes the offset parameter from the previous link.
        val previous = if (offset > 0) q(base + (offset - limit).coerceAtLeast(0)) else "null"
        val results = page.joinToString(",") { e ->
            val equipment = e.equipment.joinToString(",") { """{"id":${it.first},"name":${q(it.second)}}""" }
            val images = e.images.joinToString(",") { """{"image":${q("$url/media/exercise-images/${e.id}/$it")}}""" }
            val translations = e.translations.joinToString(",") { (lang, name, desc) ->
                """{"language":$lang,"name":${q(name)},"description":${q(desc)}}"""
            }
            """{"id":${e.id},"category":{"id":${e.category.first},"name":${q(e.category.second)}},""" +
                """"equipment":[$equipment],"images":[$images],"translations":[$translations]}"""
        }
        return """{"count":${EXERCISES.size},"next":$next,"previous":$previous,"results":[$results]}"""
    }

    // Open Food Facts (search-a-licious): every word of q must appear in the product's name.
    private fun offSearch(params: Map<String, String>): String {
        val size = (params["page_size"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
        val found = PRODUCTS.filter { matches(params["q"], "${it.name} ${it.nameEs ?: ""}") }
        val hits = found.take(size).joinToString(",") { p ->
            val kcal = p.kcal?.let { """"energy-kcal_100g":$it""" } ?: ""
            """{"product_name":${q(p.name)},"product_name_es":${q(p.nameEs)},"brands":${p.brands},""" +
                """"nutriments":{$kcal}}"""
        }
        return """{"hits":[$hits],"count":${found.size},"page":1,"page_size":$size}"""
    }

    // USDA FoodData Central: needs an api_key; "LIMIT" simulates api.data.gov's rate limit.
    private fun usdaSearch(ex: HttpExchange, params: Map<String, String>) {
        val key = params["api_key"]
        if (key.isNullOrBlank()) {
            return send(ex, 403, """{"error":{"code":"API_KEY_MISSING","message":"No api_key was supplied."}}""")
        }
        if (key == "LIMIT") {
            return send(ex, 429, """{"error":{"code":"OVER_RATE_LIMIT","message":"You have exceeded your rate limit."}}""")
        }
        // No upper bound is applied, so a pageSize larger than the match count returns every
        // match. FoodData Central rejects a pageSize above 200.
        val size = (params["pageSize"]?.toIntOrNull() ?: 50).coerceAtLeast(1)
        val found = FOODS.filter { matches(params["query"], it.description) }
        val foods = found.take(size).joinToString(",") { f ->
            val nutrients = f.nutrients.joinToString(",") { (id, unit, value) ->
                """{"nutrientId":$id,"nutrientName":${q(NUTRIENT_NAMES[id])},"unitName":${q(unit)},"value":$value}"""
            }
            """{"fdcId":${f.fdcId},"description":${q(f.description)},"dataType":${q(f.dataType)},""" +
                """"foodNutrients":[$nutrients]}"""
        }
        send(ex, 200, """{"totalHits":${found.size},"currentPage":1,"foods":[$foods]}""")
    }

    private data class Exercise(
        val id: Int,
        val category: Pair<Int, String>,
        val equipment: List<Pair<Int, String>>,
        val images: List<String>,
        val translations: List<Triple<Int, String, String>>,
    )

    private data class Product(val name: String, val nameEs: String?, val brands: String, val kcal: Double?)

    private data class Food(
        val fdcId: Int,
        val description: String,
        val dataType: String,
        val nutrients: List<Triple<Int, String, Double>>,
    )

    companion object {
        private val PROPERTIES = listOf("conector.wger", "conector.off", "conector.usda")
        private const val MAX_PAGE = 4

        fun start(): StubServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val stub = StubServer(server)
            server.createContext("/") { stub.handle(it) }
            server.start()
            PROPERTIES.forEach { System.setProperty(it, stub.url) }
            return stub
        }

        // Categories and equipment use wger's ids and English names; language 4 = Spanish, 2 = English.
        private val CHEST = 11 to "Chest"
        private val LEGS = 9 to "Legs"
        private val BODYWEIGHT = 7 to "none (bodyweight exercise)"
        private val BARBELL = 1 to "Barbell"
        private val DUMBBELL = 3 to "Dumbbell"

        private fun es(name: String, desc: String) = Triple(4, name, "<p>$desc</p>")
        private fun en(name: String, desc: String) = Triple(2, name, "<p>$desc</p>")

        private val EXERCISES = listOf(
            Exercise(73, CHEST, listOf(BARBELL), listOf("press-banca.png"), listOf(
                es("Press de banca", "Acostado en el banco, baja la barra al pecho y empújala hacia arriba."),
                en("Bench press", "Lie on the bench, lower the bar to your chest and press it up."))),
            Exercise(111, LEGS, listOf(BODYWEIGHT), listOf("sentadilla.png"), listOf(
                es("Sentadilla", "Pies al ancho de los hombros; baja la cadera como si te sentaras y sube."),
                en("Squat", "Feet shoulder-width apart; lower your hips as if sitting down, then stand up."))),
            Exercise(182, CHEST, listOf(BODYWEIGHT), emptyList(), listOf(
                es("Flexiones", "Con el cuerpo recto, baja el pecho hasta casi tocar el suelo y empuja."),
                en("Push-ups", "Keeping your body straight, lower your chest to the floor and push up."))),
            Exercise(475, 12 to "Back", listOf(6 to "Pull-up bar"), listOf("dominadas.png"), listOf(
                es("Dominadas", "Cuélgate de la barra y sube hasta que la barbilla pase la barra."),
                en("Pull-ups", "Hang from the bar and pull up until your chin is over it."))),
            Exercise(81, 8 to "Arms", listOf(DUMBBELL), listOf("curl.png", "curl-2.png"), listOf(
                es("Curl de bíceps con mancuernas", "Flexiona los codos subiendo las mancuernas, sin mover los hombros."),
                en("Dumbbell biceps curl", "Curl the dumbbells up without moving your shoulders."))),
            Exercise(119, 13 to "Shoulders", listOf(BARBELL, DUMBBELL), emptyList(), listOf(
                es("Press militar", "De pie, empuja el peso desde los hombros hasta estirar los brazos."),
                en("Shoulder press", "Standing, press the weight from your shoulders overhead."))),
            Exercise(238, 10 to "Abs", listOf(4 to "Gym mat"), listOf("plancha.png"), listOf(
                es("Plancha", "Apoya antebrazos y puntas de los pies y mantén el cuerpo recto."),
                en("Plank", "Rest on forearms and toes and hold your body straight."))),
            Exercise(308, 14 to "Calves", emptyList(), emptyList(), listOf(
                es("Elevación de talones", "De pie, sube sobre las puntas de los pies y baja despacio."),
                en("Calf raises", "Standing, rise onto your toes and lower slowly."))),
            Exercise(356, 15 to "Cardio", emptyList(), emptyList(), listOf(
                en("Jumping jacks", "Jump opening legs and arms, then jump back to the start."))),
            Exercise(402, 12 to "Back", listOf(BARBELL), listOf("mrtva-tyaga.png"), listOf(
                Triple(3, "Мъртва тяга", "<p>Повдигнете щангата от пода с изправен гръб.</p>"))),
        )

        // brands is raw JSON: OFF returns either an array or a comma-separated string.
        private val PRODUCTS = listOf(
            Product("Quinoa cocida", "Quinoa cocida", """["Andina"]""", 120.0),
            Product("Galletas de quinoa", "Galletas de quinoa", """"Nutrisnack, Andina"""", 432.0),
            Product("Yogur griego natural", "Yogur griego natural", """["La Granja"]""", 97.0),
            Product("Avena integral en hojuelas", null, """"Campo Verde"""", 375.0),
            Product("Almond drink", "Bebida de almendras", """["Almendra Viva"]""", 24.0),
            Product("Mantequilla de maní crujiente", "Mantequilla de maní crujiente", """["Maní Feliz"]""", 598.0),
            Product("Tortillas de harina", "Tortillas de harina", """"La Abuela, Hogar"""", 304.0),
            Product("Agua mineral natural", "Agua mineral natural", """["Manantial"]""", null),
        )

        private val NUTRIENT_NAMES = mapOf(
            1008 to "Energy",
            1062 to "Energy",
            2047 to "Energy (Atwater General Factors)",
            2048 to "Energy (Atwater Specific Factors)",
            1003 to "Protein",
        )

        private fun kcal(id: Int, v: Double) = Triple(id, "KCAL", v)
        private fun kj(v: Double) = Triple(1062, "kJ", v)
        private fun protein(v: Double) = Triple(1003, "G", v)

        private val FOODS = listOf(
            Food(168917, "Quinoa, cooked", "SR Legacy", listOf(protein(4.4), kcal(1008, 120.0), kj(503.0))),
            Food(168874, "Quinoa, uncooked", "SR Legacy", listOf(kcal(1008, 368.0), kj(1539.0), protein(14.1))),
            Food(171705, "Avocados, raw, all commercial varieties", "SR Legacy", listOf(kcal(1008, 160.0), kj(670.0))),
            Food(168878, "Rice, white, long-grain, regular, enriched, cooked", "SR Legacy", listOf(kcal(1008, 130.0))),
            Food(171477, "Chicken, broilers or fryers, breast, meat only, cooked, roasted", "SR Legacy",
                listOf(protein(31.0), kcal(1008, 165.0))),
            Food(172421, "Lentils, mature seeds, cooked, boiled, without salt", "SR Legacy", listOf(kcal(1008, 116.0))),
            Food(1105314, "Bananas, ripe and slightly ripe, raw", "Foundation",
                listOf(kcal(2047, 97.0), kcal(2048, 98.0))),
            Food(748967, "Eggs, Grade A, Large, egg whole", "Foundation", listOf(protein(12.4), kcal(2048, 148.0))),
        )

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                val v = it.substringAfter('=', "")
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }

        private fun fold(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

        // Every word of the query must appear in the text, ignoring case and accents.
        private fun matches(query: String?, text: String): Boolean {
            val haystack = fold(text)
            return fold(query.orEmpty()).split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in haystack }
        }

        // Minimal JSON string literal (or null).
        private fun q(s: String?): String {
            if (s == null) return "null"
            val sb = StringBuilder("\"")
            for (c in s) {
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append("\\u%04x".format(c.code))
                    else -> sb.append(c)
                }
            }
            return sb.append('"').toString()
        }

        private fun send(ex: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}
