/*
 * Builds a JSON backup of the "conector" preferences and two internal files, and restores one.
 * exportar tags each preference with a type code so importar can call the matching typed putter,
 * and it drops values of any other type. importar checks the header, replaces all preferences,
 * overwrites only the files named in ARCHIVOS, then calls Agenda.recargar.
 */
package com.example.conector

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Respaldo completo del estado local: los SharedPreferences "conector" (ajustes)
 * y los archivos internos (agenda.json, alimentos_extra.csv).
 */
object Respaldo {
    private const val PREFS = "conector"
    /**
     * Only these names are exported and only these are accepted on import.
     */
    private val ARCHIVOS = listOf("agenda.json", "alimentos_extra.csv")

    /**
     * Produces text shaped like
     * {"app":"Conector","version":1,"fecha":…,"ajustes":{"modo":{"t":"s","v":"x"}},"archivos":{"agenda.json":"…"}}.
     */
    fun exportar(ctx: Context): String {
        val ajustes = JSONObject()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (k, v) ->
            val tipo = when (v) {
                is String -> "s"
                is Boolean -> "b"
                is Int -> "i"
                is Long -> "l"
                is Float -> "f"
                is Set<*> -> "set"
                else -> return@forEach
            }
            // Los StringSets se guardan como arreglo JSON de textos
            val valor = if (v is Set<*>) JSONArray(v.map { it.toString() }) else v
            ajustes.put(k, JSONObject().put("t", tipo).put("v", valor))
        }
        val archivos = JSONObject()
        ARCHIVOS.forEach { nombre ->
            val f = File(ctx.filesDir, nombre)
            // A missing file is left out, so importing that backup leaves the current copy on disk
            // untouched.
            if (f.exists()) archivos.put(nombre, f.readText())
        }
        return JSONObject()
            .put("app", "Conector").put("version", 1).put("fecha", today())
            .put("ajustes", ajustes).put("archivos", archivos)
            .toString()
    }

    fun importar(ctx: Context, texto: String): Boolean {
        // Bad JSON, another app tag or no "ajustes" returns false before anything is changed.
        val respaldo = runCatching { JSONObject(texto) }.getOrNull() ?: return false
        if (respaldo.optString("app") != "Conector") return false
        val ajustes = respaldo.optJSONObject("ajustes") ?: return false
        // Because of clear(), preferences not present in the backup are deleted once apply runs.
        val ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
        ajustes.keys().forEach { k ->
            val o = ajustes.getJSONObject(k)
            // Unknown type codes are skipped; "f" is read as a double and narrowed back to Float.
            when (o.getString("t")) {
                "s" -> ed.putString(k, o.getString("v"))
                "b" -> ed.putBoolean(k, o.getBoolean("v"))
                "i" -> ed.putInt(k, o.getInt("v"))
                "l" -> ed.putLong(k, o.getLong("v"))
                "f" -> ed.putFloat(k, o.getDouble("v").toFloat())
                "set" -> { val a = o.getJSONArray("v")
                    ed.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet()) }
            }
        }
        ed.apply()
        // Names not in ARCHIVOS are ignored, so a backup cannot write other paths.
        respaldo.optJSONObject("archivos")?.keys()?.forEach { n ->
            if (n in ARCHIVOS) File(ctx.filesDir, n).writeText(respaldo.getJSONObject("archivos").getString(n))
        }
        Agenda.recargar()
        return true
    }
}
