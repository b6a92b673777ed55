package com.example.conector

import android.content.Context
import java.time.LocalDate

/** Plan de entrenamiento: meta + nivel por progresión real + lugar + gym opcional. */
object Entreno {
    fun meta(ctx: Context): MetaEjercicio {
        val m = Prefs.profile(ctx, "meta_ejercicio")
        // An explicit meta_ejercicio wins. Otherwise meta maps subir and mantener, and any other
        // value, blank included, gives BAJAR.
        if (m.isNotBlank()) return metaEjercicioDe(m)
        return when (Prefs.profile(ctx, "meta")) {
            "subir" -> MetaEjercicio.MUSCULO
            "mantener" -> MetaEjercicio.MANTENER
            else -> MetaEjercicio.BAJAR
        }
    }

    fun setMeta(ctx: Context, m: MetaEjercicio) =
        Prefs.setProfile(ctx, "meta_ejercicio", m.name.lowercase())

    fun lugar(ctx: Context): Lugar = lugarDe(Prefs.profile(ctx, "lugar_ejercicio"))

    fun setLugar(ctx: Context, l: Lugar) =
        Prefs.setProfile(ctx, "lugar_ejercicio", l.name.lowercase())

    // --- Progresión: 12 entrenos completos = nivel nuevo. ---

    fun nivel(ctx: Context): Int =
        Prefs.profile(ctx, "nivel_ejercicio").toIntOrNull()?.coerceAtLeast(1) ?: 1

    fun hechosEnNivel(ctx: Context): Int =
        Prefs.profile(ctx, "entrenos_nivel").toIntOrNull() ?: 0

    /**
     * Each level holds 12 workouts. For example, nivel 3 with 5 done gives 2*12 + 5 = 29, and 36
     * is first reached at nivel 4 with 0 done.
     */
    fun total(ctx: Context): Int = (nivel(ctx) - 1) * ENTRENOS_POR_NIVEL + hechosEnNivel(ctx)

    fun faltanParaSubir(ctx: Context): Int =
        (ENTRENOS_POR_NIVEL - hechosEnNivel(ctx)).coerceAtLeast(0)

    /** Gym se ofrece (una sola vez) al completar el 3.er nivel en casa. */
    fun proponerGym(ctx: Context): Boolean =
        lugar(ctx) == Lugar.CASA && Prefs.profile(ctx, "gym_decidido").isBlank() && total(ctx) >= ENTRENOS_PARA_GYM

    /**
     * Either answer leaves gym_decidido non-blank and lugar off CASA, so proponerGym will not
     * offer again.
     */
    fun decidirGym(ctx: Context, acepta: Boolean) {
        Prefs.setProfile(ctx, "gym_decidido", if (acepta) "si" else "no")
        setLugar(ctx, if (acepta) Lugar.GYM else Lugar.PESAS)
    }

    /** Entrenamiento de hoy, generado por la progresión real. */
    fun deHoy(ctx: Context): Entrenamiento =
        entrenamientoDelDia(meta(ctx), nivel(ctx), LocalDate.now().dayOfWeek.value - 1, lugar(ctx))

    /**
     * Marca el entrenamiento de hoy como hecho. Sube de nivel al completar el 12.º.
     * Devuelve true si hoy se subió de nivel.
     */
    fun completarHoy(ctx: Context): Boolean {
        // The date-keyed flag makes repeat calls on the same day count once, and it is set before
        // the counters change.
        if (Prefs.profile(ctx, "entreno_${today()}") == "si") return false // ya contado
        Prefs.setProfile(ctx, "entreno_${today()}", "si")
        val hechos = hechosEnNivel(ctx) + 1
        // The 12th workout raises nivel and resets the counter to 0 instead of storing 12.
        return if (hechos >= ENTRENOS_POR_NIVEL) {
            Prefs.setProfile(ctx, "nivel_ejercicio", (nivel(ctx) + 1).toString())
            Prefs.setProfile(ctx, "entrenos_nivel", "0")
            true
        } else {
            Prefs.setProfile(ctx, "entrenos_nivel", hechos.toString())
            false
        }
    }

    fun hechoHoy(ctx: Context): Boolean =
        Prefs.profile(ctx, "entreno_${today()}") == "si"
}
