package com.example.conector

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val FOOD_DB_FILE = "alimentos.csv"
private const val FOOD_EXTRA_FILE = "alimentos_extra.csv"
private const val FOOD_HEADER = "nombre,categoria,kcal_100g,porcion,porcion_g"

fun parseAlimentos(text: String): List<Alimento> {
    // A leading byte order mark would otherwise stick to the first header name and hide the
    // "nombre" column.
    val filas = text.removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
    if (filas.isEmpty()) return emptyList()
    // Columns are looked up by header name, so their order in the file is free and a missing
    // column reads as "".
    val headers = parseCsvLine(filas.first()).map { it.trim().lowercase() }
    fun col(fields: List<String>, name: String): String {
        val i = headers.indexOf(name)
        return if (i in fields.indices) fields[i].trim() else ""
    }
    return filas.drop(1).mapNotNull { line ->
        val f = parseCsvLine(line)
        val nombre = col(f, "nombre")
        // A decimal comma is accepted ("17,5" reads as 17.5). Rows with no name or unreadable kcal
        // are dropped.
        val kcal = col(f, "kcal_100g").replace(',', '.').toDoubleOrNull()
        if (nombre.isEmpty() || kcal == null) null
        else Alimento(
            nombre = nombre,
            categoria = col(f, "categoria"),
            kcal100 = kcal,
            porcion = col(f, "porcion"),
            porcionG = col(f, "porcion_g").replace(',', '.').toDoubleOrNull() ?: 100.0,
        )
    }
}

/** Cuántos alimentos trae la base que va con la app. */
fun cantidadIncluidos(context: Context): Int =
    parseAlimentos(context.assets.open(FOOD_DB_FILE).bufferedReader().use { it.readText() }).size

/** Cuántos alimentos agregaste vos. */
fun cantidadGuardados(context: Context): Int {
    val f = File(context.filesDir, FOOD_EXTRA_FILE)
    return if (f.exists()) parseAlimentos(f.readText()).size else 0
}

/** Base completa: la que trae la app + la que fuiste agregando. */
fun loadAlimentos(context: Context): List<Alimento> {
    val base = context.assets.open(FOOD_DB_FILE).bufferedReader().use { it.readText() }
    val extra = File(context.filesDir, FOOD_EXTRA_FILE).let { if (it.exists()) it.readText() else null }
    val todos = parseAlimentos(base) + (extra?.let { parseAlimentos(it) } ?: emptyList())
    // Sin repetidos: si hay alimentos con el mismo nombre, manda el primero que vino.
    val vistos = HashSet<String>()
    // HashSet.add returns false for a name already seen, so only the first one stays. The bundled
    // file is parsed first, so it wins over a saved entry that differs only in case or accents.
    return todos.filter { vistos.add(normalizar(it.nombre)) }
}

fun normalizar(s: String): String =
    s.lowercase().let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace("\\p{Mn}+".toRegex(), "")

/**
 * Busca en la base local: todas las palabras de la consulta deben estar en el nombre,
 * en cualquier orden, sin importar mayúsculas ni tildes.
 */
fun buscarAlimentos(lista: List<Alimento>, query: String): List<Alimento> {
    val q = normalizar(query.trim())
    if (q.isEmpty()) return emptyList()
    // Splitting on single spaces leaves empty pieces for repeated spaces; the filter drops them.
    val palabras = q.split(" ").filter { it.isNotBlank() }
    return lista
        .filter { palabras.all { p -> normalizar(it.nombre).contains(p) } }
        .sortedWith(compareBy({ !normalizar(it.nombre).startsWith(q) }, { it.nombre.length }))
        .take(20)
}


// --- Búsqueda en línea -----------------------------

private const val USER_AGENT = "Conector/1.3 (Android; app personal)"

/** Clave que se usa con USDA si no ponés la tuya. */
const val USDA_DEMO_KEY = "DEMO_KEY"

/**
 * Busca en Open Food Facts y en USDA. Sin clave de USDA usa "DEMO_KEY".
 * Devuelve lo que haya aunque una de las dos fuentes falle.
 */
fun buscarEnLinea(query: String, usdaKey: String): BusquedaEnLinea {
    val avisos = mutableListOf<String>()
    val off = runCatching { buscarOpenFoodFacts(query) }
        .getOrElse { avisos.add("Open Food Facts no respondió"); emptyList() }
    val usda = runCatching { buscarUsda(query, usdaKey.ifBlank { USDA_DEMO_KEY }) }
        .getOrElse {
            val m = it.message.orEmpty()
            avisos.add(
                if (m.contains("429")) "USDA: límite de búsquedas por hora alcanzado"
                else "USDA no respondió"
            )
            emptyList()
        }
    // USDA results go first, up to 8 from each source, so 16 at most.
    return BusquedaEnLinea(usda.take(8) + off.take(8), avisos)
}

/** Si las bases en línea respondieron a la consulta. */
enum class DbStatus { OK, SIN_CONEXION }

/** Sin conexión solo si no hay nada que mostrar y alguna fuente falló. */
val BusquedaEnLinea.status: DbStatus
    get() = if (alimentos.isEmpty() && errores.isNotEmpty()) DbStatus.SIN_CONEXION else DbStatus.OK

/** La búsqueda en línea completa (buscarEnLinea), fuera del hilo principal. */
suspend fun buscarOnline(query: String, usdaKey: String): BusquedaEnLinea =
    withContext(Dispatchers.IO) { buscarEnLinea(query, usdaKey) }

/** Los avisos de la consulta, o null si todo respondió. */
fun dbSummary(p: BusquedaEnLinea): String? = p.errores.takeIf { it.isNotEmpty() }?.joinToString(" · ")

private fun getJson(url: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.setRequestProperty("User-Agent", USER_AGENT)
    conn.connectTimeout = 15_000
    conn.readTimeout = 30_000
    val code = conn.responseCode
    // Any status other than 200 throws, and buscarEnLinea catches it as a failed source.
    return if (code == 200) conn.inputStream.bufferedReader().use { it.readText() }
    else error("HTTP $code")
}

/** Búsqueda de Open Food Facts; se queda solo con productos con calorías. */
fun buscarOpenFoodFacts(query: String): List<Alimento> {
    val q = URLEncoder.encode(query, "UTF-8")
    val url = System.getProperty("conector.off", "https://search.openfoodfacts.org") + "/search" +
        "?q=$q&langs=es&page_size=20&fields=product_name,product_name_es,brands,nutriments"
    val hits = JSONObject(getJson(url)).optJSONArray("hits") ?: return emptyList()
    val out = ArrayList<Alimento>()
    for (i in 0 until hits.length()) {
        val h = hits.getJSONObject(i)
        val nombre = h.optString("product_name_es").ifBlank { h.optString("product_name") }.trim()
        val kcal = h.optJSONObject("nutriments")?.optDouble("energy-kcal_100g", Double.NaN)
        // optDouble gives NaN when the value is missing, and products with zero or negative energy
        // are skipped.
        if (nombre.isEmpty() || kcal == null || kcal.isNaN() || kcal <= 0.0) continue
        val brandsRaw = h.opt("brands")
        // brands may come as an array or a comma-separated string. Only the first brand is kept.
        val marca = when (brandsRaw) {
            is JSONArray -> if (brandsRaw.length() > 0) brandsRaw.optString(0) else ""
            is String -> brandsRaw.split(",").first()
            else -> ""
        }.trim()
        val conMarca = if (marca.isNotEmpty()) "$nombre ($marca)" else nombre
        out.add(Alimento(conMarca, "Open Food Facts", kcal, "100 g", 100.0))
    }
    return out.distinctBy { it.nombre }
}

/**
 * Búsqueda en USDA FoodData Central, en las categorías Foundation y SR Legacy.
 * Prioridad de energía por id de nutriente: 1008 → 2048 → 2047.
 */
fun buscarUsda(query: String, apiKey: String): List<Alimento> {
    val key = URLEncoder.encode(apiKey, "UTF-8")
    val q = URLEncoder.encode(query, "UTF-8")
    val dt = URLEncoder.encode("Foundation,SR Legacy", "UTF-8")
    val url = System.getProperty("conector.usda", "https://api.nal.usda.gov") + "/fdc/v1/foods/search?api_key=$key&query=$q&dataType=$dt&pageSize=15"
    val foods = JSONObject(getJson(url)).optJSONArray("foods") ?: return emptyList()
    val out = ArrayList<Alimento>()
    for (i in 0 until foods.length()) {
        val f = foods.getJSONObject(i)
        val nutrientes = f.optJSONArray("foodNutrients") ?: JSONArray()
        // id nutriente (en kcal) → valor
        val kcalPorId = HashMap<Int, Double>()
        for (j in 0 until nutrientes.length()) {
            val n = nutrientes.getJSONObject(j)
            // Only entries in KCAL with a value count, so values in kJ are ignored.
            if (!n.optString("unitName").equals("KCAL", true) || n.optDouble("value").isNaN()) continue
            kcalPorId[n.optInt("nutrientId")] = n.optDouble("value")
        }
        val kcal = kcalPorId[1008]
            ?: kcalPorId[2048]
            ?: kcalPorId[2047]
        var nombre = f.optString("description").trim()
        if (nombre.isEmpty() || kcal == null || kcal <= 0.0) continue
        // Capitalizes only the first character. The name is known not to be empty here.
        nombre = nombre.substring(0, 1).uppercase() + nombre.substring(1)
        out.add(Alimento("$nombre (USDA)", "USDA", kcal, "100 g", 100.0))
    }
    return out.distinctBy { it.nombre }
}

/** Guarda un alimento nuevo en la base persistente (crea el header si hace falta). */
fun guardarAlimentoExtra(context: Context, a: Alimento) {
    val f = File(context.filesDir, FOOD_EXTRA_FILE)
    // The header is written only when the file is created, and later calls only append rows.
    if (!f.exists()) f.writeText(FOOD_HEADER + "\n")
    val campos = listOf(a.nombre, a.categoria, a.kcal100.toString(), a.porcion, a.porcionG.toString())
        .joinToString(",") { if (it.contains(',') || it.contains('"')) "\"${it.replace("\"", "\"\"")}\"" else it }
    f.appendText(campos + "\n")
}

/** Mostrar un número sin ceros sobrantes (250.0 → "250", 17.5 → "17.5"). */
fun fmt(d: Double): String =
    if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(Locale.US, d)

@JvmName("fmtDouble")
fun Double.fmt(): String = fmt(this)
