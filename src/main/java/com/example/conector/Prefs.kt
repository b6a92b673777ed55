/*
 * Stores settings and daily data in one private SharedPreferences file: the sleep window, the
 * alarm switch, last-notice dates per key, completed task keys, a manual profile, a USDA API key
 * and per-date food records as JSON arrays. Every accessor reopens the preferences from the given
 * Context. Reads fall back to defaults when a key is missing, and writes use apply, so they are
 * queued without blocking. Food is saved only under today() but can be read for any date string.
 */
package com.example.conector

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val FILE = "conector"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun sleepOn(ctx: Context) = prefs(ctx).getBoolean("sleepOn", true)
    fun setSleepOn(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("sleepOn", v).apply() }
    fun sleepStart(ctx: Context) = prefs(ctx).getString("sleepStart", "22:30") ?: "22:30"
    fun setSleepStart(ctx: Context, v: String) { prefs(ctx).edit().putString("sleepStart", v).apply() }
    fun sleepEnd(ctx: Context) = prefs(ctx).getString("sleepEnd", "06:30") ?: "06:30"
    fun setSleepEnd(ctx: Context, v: String) { prefs(ctx).edit().putString("sleepEnd", v).apply() }

    // Fecha del último aviso guardada por clave (anti-repetición)
    fun avisoDia(ctx: Context, clave: String) = prefs(ctx).getString("aviso_$clave", "") ?: ""
    /**
     * Stored under "aviso_" plus the key, so each notice kind keeps its own date.
     */
    fun setAvisoDia(ctx: Context, clave: String, fecha: String) =
        prefs(ctx).edit().putString("aviso_$clave", fecha).apply()

    // --- Modo despertador ----------------------------------------------------------------------
    fun alarmaOn(ctx: Context) = prefs(ctx).getBoolean("alarmaOn", true)
    fun setAlarmaOn(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("alarmaOn", v).apply() }

    // --- Tareas completadas (guardadas con su clave) -------------------------------------------
    fun doneKeys(ctx: Context) = prefs(ctx).getStringSet("done", emptySet()) ?: emptySet()
    fun markDone(ctx: Context, key: String) {
        // Copies into a new set before adding, because the set returned by getStringSet must not
        // be modified in place. Adding a key that is already there changes nothing.
        val nuevo = doneKeys(ctx).toMutableSet(); nuevo.add(key)
        prefs(ctx).edit().putStringSet("done", nuevo).apply()
    }
    fun unmarkDone(ctx: Context, key: String) {
        val nuevo = doneKeys(ctx).toMutableSet(); nuevo.remove(key)
        prefs(ctx).edit().putStringSet("done", nuevo).apply()
    }
    fun isDone(ctx: Context, t: Task) = doneKeys(ctx).contains(t.key)

    // --- Perfil para la tasa metabólica basal (manual) -----------------------------------------
    fun profile(ctx: Context, key: String) = prefs(ctx).getString(key, "") ?: ""
    fun setProfile(ctx: Context, key: String, v: String) = prefs(ctx).edit().putString(key, v).apply()
    /** TMB (Mifflin-St Jeor). Queda en null si falta peso, estatura o edad. */
    fun bmr(ctx: Context): Double? {
        // The comma is turned into a dot, so "72,5" parses as 72.5. A blank or unparseable value
        // returns null.
        val kg = profile(ctx, "peso").replace(',', '.').toDoubleOrNull() ?: return null
        val cm = profile(ctx, "estatura").replace(',', '.').toDoubleOrNull() ?: return null
        val edad = profile(ctx, "edad").toIntOrNull() ?: return null
        // The constant is -161 when the trimmed sex field equals "M" in any case, and +5
        // otherwise.
        val s = if (profile(ctx, "sexo").trim().equals("M", true)) -161 else 5
        // For example, 70 kg, 175 cm, age 30 and +5 give 700 + 1093.75 - 150 + 5 = 1648.75.
        return 10 * kg + 6.25 * cm - 5 * edad + s
    }

    // --- Clave de la API de USDA ---------------------------------------------------------------
    fun usdaKey(ctx: Context) = prefs(ctx).getString("usdaKey", "") ?: ""
    fun setUsdaKey(ctx: Context, v: String) = prefs(ctx).edit().putString("usdaKey", v).apply()

    /** Registros de comida de un día. */
    fun food(ctx: Context, fecha: String): List<Registro> {
        // A date with no entry reads as "[]", which gives an empty list.
        val arr = JSONArray(prefs(ctx).getString("food_$fecha", "[]") ?: "[]")
        return (0 until arr.length()).map { arr.getJSONObject(it).run {
            // "n" and "kcal" must be present, or getString/getInt throws. A missing meal becomes
            // "snack" and a missing time becomes empty.
            Registro(getString("n"), getInt("kcal"), optString("m", "snack"), optString("h", ""))
        } }
    }
    /** Registros de hoy. */
    fun foodToday(ctx: Context): List<Registro> = food(ctx, today())
    fun saveFood(ctx: Context, items: List<Registro>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("n", it.nombre).put("kcal", it.kcal).put("m", it.comida).put("h", it.hora))
        }
        // Replaces today's whole array, so callers must pass the full day's list and not only the
        // new items.
        prefs(ctx).edit().putString("food_${today()}", arr.toString()).apply()
    }
}
