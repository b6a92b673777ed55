/*
 * Downloads the wger exercise catalogue page by page, reduces each exercise to a compact JSON
 * record with Spanish category and equipment labels, and writes the result to a file in the app's
 * files directory. cargar reads that file into Ejercicio objects and keeps them in a shared
 * volatile cache, which descargar clears after rewriting the file. buscar filters any loaded list,
 * and descargada only checks that the file exists.
 */
package com.example.conector

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Repositorio singleton de la biblioteca de ejercicios descargada de la API
// pública wger. Se guarda en ejercicios.json (filesDir).
object Biblioteca {
    private const val ARCHIVO = "ejercicios.json"
    /**
     * These two codes are compared against each translation's "language" field to pick the Spanish
     * text first and the English text second.
     */
    private const val ESPANOL = 4
    private const val INGLES = 2

    private val CATEGORIAS = mapOf(
        "Abs" to "Abdomen", "Arms" to "Brazos", "Back" to "Espalda", "Calves" to "Pantorrillas",
        "Cardio" to "Cardio", "Chest" to "Pecho", "Legs" to "Piernas", "Shoulders" to "Hombros"
    )
    private val EQUIPOS = mapOf(
        "Barbell" to "Barra", "Bench" to "Banco", "Cable machine" to "Polea", "Dumbbell" to "Mancuernas",
        "Gym mat" to "Colchoneta", "Incline bench" to "Banco inclinado", "Kettlebell" to "Pesa rusa",
        "Pull-up bar" to "Barra de dominadas", "Resistance band" to "Banda elástica", "SZ-Bar" to "Barra Z",
        "Swiss Ball" to "Pelota suiza", "none (bodyweight exercise)" to "Sin equipo"
    )

    /**
     * A null value means the file has not been read yet or was just replaced by descargar.
     */
    @Volatile private var cache: List<Ejercicio>? = null

    val categorias: List<String> get() = CATEGORIAS.values.toList()

    fun descargada(ctx: Context): Boolean = File(ctx.filesDir, ARCHIVO).exists()

    /**
     * An empty trimmed query matches every name and a null category matches every category. With
     * soloSinEquipo set, an exercise passes if any one of its equipment entries is "Sin equipo" or
     * "Colchoneta", so ["Barra", "Colchoneta"] still passes.
     */
    fun buscar(lista: List<Ejercicio>, texto: String, categoria: String?, soloSinEquipo: Boolean): List<Ejercicio> {
        val q = normalizar(texto.trim())
        return lista.filter { ej ->
            (q.isEmpty() || normalizar(ej.nombre).contains(q)) &&
            (categoria == null || ej.categoria == categoria) &&
            (!soloSinEquipo || ej.equipo.isEmpty() || ej.equipo.contains("Sin equipo") || ej.equipo.contains("Colchoneta"))
        }.sortedBy { it.nombre }
    }

    fun cargar(ctx: Context): List<Ejercicio> {
        cache?.let { return it }
        val f = File(ctx.filesDir, ARCHIVO)
        // A missing file gives an empty list that is not cached, so a later download is picked up.
        if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText())
        // The short keys n, d, c, e and i are the ones descargar writes. getString throws if any
        // of them is absent.
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val eq = o.getJSONArray("e")
            Ejercicio(o.getInt("id"), o.getString("n"), o.getString("d"), o.getString("c"),
                List(eq.length()) { j -> eq.getString(j) }, o.getString("i"))
        }.also { cache = it }
    }

    @Throws(IOException::class, JSONException::class)
    fun descargar(ctx: Context): Int {
        val out = JSONArray()
        // A system property can replace the host. Each page asks for up to 100 exercises.
        var url: String? = System.getProperty("conector.wger", "https://wger.de") + "/api/v2/exerciseinfo/?limit=100"
        while (url != null) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
                setRequestProperty("Accept", "application/json")
            }
            // An HTTP error or timeout throws here, before anything is written, so the previous
            // file stays in place.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val page = JSONObject(body)
            val results = page.getJSONArray("results")
            for (i in 0 until results.length()) {
                val ej = results.getJSONObject(i)
                val translations = ej.getJSONArray("translations")
                val entries = List(translations.length()) { k -> translations.getJSONObject(k) }
                // Preferir la traducción en español; si no hay, la inglesa
                val tr = entries.find {it.optInt("language") == ESPANOL } ?: entries.find {it.optInt("language") == INGLES } ?: continue
                val nombre = tr.optString("name").trim()
                if (nombre.isBlank()) continue
                val eq = ej.optJSONArray("equipment") ?: JSONArray()
                // Equipment names missing from EQUIPOS are kept in English.
                val traduccion = List(eq.length()) { j -> eq.getJSONObject(j).optString("name").let { EQUIPOS[it] ?: it }}
                val equipo = JSONArray(traduccion)
                val imgs = ej.optJSONArray("images")
                val cat = ej.optJSONObject("category")?.optString("name").orEmpty()
                out.put(JSONObject()
                    .put("id", ej.getInt("id")).put("n", nombre)
                    .put("d", limpiarHtml(tr.optString("description")))
                    .put("c", CATEGORIAS[cat] ?: cat).put("e", equipo)
                    .put("i", if (imgs != null && imgs.length() > 0) imgs.getJSONObject(0).optString("image") else ""))
            }
            // A JSON null "next" comes back from optString as the text "null", which ends the loop
            // on the last page.
            url = page.optString("next").takeIf { it.isNotBlank() && it != "null" }
        }
        File(ctx.filesDir, ARCHIVO).writeText(out.toString())
        // Clearing the cache makes the next cargar reread the new file.
        cache = null
        return out.length()
    }

    /**
     * Line-ending tags become newlines, all other tags are removed, and runs of three or more
     * newlines shrink to two. For example, "<p>Sube</p><p>Baja</p>" becomes "Sube\nBaja\n" and is
     * then trimmed to "Sube\nBaja".
     */
    private fun limpiarHtml(s: String): String = s
        .replace(Regex("<br\\s*/?>|</p>|</li>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ").replace("&amp;", "&")
        .replace(Regex("\n{3,}"), "\n\n").trim()
}
