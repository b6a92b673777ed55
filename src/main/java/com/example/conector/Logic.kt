package com.example.conector

import android.content.Context
import android.os.Build
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/** Verifica y, si procede, marca como hecha una tarea. Devuelve el resultado para mostrarlo. */
fun verifyTask(context: Context, t: Task): VerifyResult {
    val result = when (t.verificacion) {
        "comida" -> {
            // An unrecognised task type is checked as a snack.
            val c = comidaDeTarea(t.tipo) ?: Comida.SNACK
            if (Nutricion.registrada(context, c)) VerifyResult(true, "¡${c.etiqueta} registrado!")
            else VerifyResult(false, "Registra tu ${c.etiqueta.lowercase()} en la pestaña Comida y se marca solo")
        }
        "entreno" -> {
            // Rest days are not marked completed but still report success.
            if (!Entreno.deHoy(context).descanso) Entreno.completarHoy(context)
            VerifyResult(true, "¡Entrenamiento hecho!")
        }
        else -> VerifyResult(true, "¡Tarea completada!")
    }
    if (result.done) markTaskDone(context, t)
    return result
}

/** El entreno de hoy ya está cumplido: se completó a mano (Cumplido) o los minutos automáticos ya llegaron al objetivo. Lo marca completado al detectarlo. */
suspend fun entrenoCumplido(context: Context): Boolean {
    if (Entreno.hechoHoy(context)) return true
    val e = Entreno.deHoy(context)
    if (e.descanso) return false
    // Missing permissions or a failed read count as 0 minutes instead of throwing.
    val mins = runCatching { if (Health.hasPermissions(context)) Health.exerciseMinutesToday(context) else 0L }.getOrDefault(0L)
    // A zero-minute target never auto-completes, so only the manual path can mark it.
    if (e.minutos > 0 && mins >= e.minutos) { Entreno.completarHoy(context); return true }
    return false
}

suspend fun computeBalance(context: Context): Balance {
    // Any Health Connect failure reads as no permissions or 0 kcal, so the balance is always
    // built.
    val hasPerms = runCatching { Health.hasPermissions(context) }.getOrDefault(false)
    val registradasKcal = Prefs.foodToday(context).sumOf { it.kcal }
    val nutricion = if (hasPerms) runCatching { Health.nutritionCaloriesToday(context).toDouble() }.getOrDefault(0.0) else 0.0
    val activas = if (hasPerms) runCatching { Health.activeCaloriesToday(context).toDouble() }.getOrDefault(0.0) else 0.0
    return Balance(registradasKcal, nutricion, activas, Prefs.bmr(context), hasPerms)
}

/**
 * Objetivo calórico de hoy = kcal quemadas × factor de la meta de ejercicio, con suelo en la TMB.
 */
fun objetivoDelDia(context: Context, b: Balance): Double? {
    val spent = b.spent ?: return null
    val factor = Entreno.meta(context).factorKcal
    // BMR is the floor, and a missing BMR counts as 0. With 2000 kcal spent, a factor of 0.8 and a
    // BMR of 1700, the goal is 1700.
    return max(spent * factor, b.bmr ?: 0.0)
}

/**
 * Burns MET × 3.5 × kg / 200 kcal per minute. At 70 kg and MET 4.3 that is 5.27 kcal/min, so 300
 * kcal over rounds up to 57 min.
 */
private fun minutosPara(kcalActividad: Double, met: Double, pesoKg: Double): Int =
    ceil(kcalActividad / ((met * 3.5 * pesoKg) / 200)).toInt()

fun sugerencia(context: Context, b: Balance, hora: Int = LocalTime.now().hour): Sugerencia {
    val spent = b.spent ?: return Sugerencia("Completa tu perfil", "Pon tu peso, estatura, edad y sexo en Ajustes para darte sugerencias.", Tono.INFO)
    // Accepts a comma decimal and falls back to 70 kg when the value is empty or unparsable.
    val peso = Prefs.profile(context, "peso").replace(',', '.').toDoubleOrNull() ?: 70.0
    val deficit = Entreno.meta(context) != MetaEjercicio.MUSCULO
    // El objetivo se calcula contra tu gasto REAL (kcal quemadas hoy), ajustado por el factor de tu meta.
    val objetivo = objetivoDelDia(context, b) ?: spent
    val diff = objetivo - b.eaten          // >0 te faltan · <0 te pasaste · ≈0 exacto
    val abs = abs(diff).toInt()

    // Order matters. Low logging after 14h wins first, and overshoot is reported at any hour.
    // Before 19h only the remaining amount is shown, and the shortfall thresholds apply from 19h.
    return when {
        b.eaten < 300 && hora >= 14 ->
            Sugerencia("¿Anotaste tus comidas?",
                "Solo llevas ${b.eaten.toInt()} kcal registradas. Anota lo que comiste para que las sugerencias sean correctas.",
                Tono.INFO)

        diff < 0 -> { // comiste POR ENCIMA de tu objetivo de hoy
            val over = -diff
            val walk = minutosPara(over, 4.3, peso)   // caminata rápida
            val run = minutosPara(over, 7.0, peso)    // trote suave
            Sugerencia("Te pasaste $abs kcal de tu meta",
                "Para compensarlo hoy: caminata rápida de $walk min o trote suave de $run min. Mañana cuida las porciones en la cena.",
                Tono.AVISO)
        }
        hora < 19 ->
            Sugerencia("Te quedan $abs kcal para hoy",
                "Tu meta de hoy es ${objetivo.toInt()} kcal. Prioriza proteína (pollo, huevo, frijoles) y verduras en lo que te falta.",
                Tono.INFO)
        diff > 500 && deficit ->
            Sugerencia("Comiste poco hoy",
                "Te faltan $abs kcal para tu meta. Comer tan poco cansa y hace perder músculo: agrega algo con proteína (2 huevos con pan ≈ 330 kcal).",
                Tono.AVISO)
        diff > 300 && !deficit ->
            Sugerencia("Te faltan $abs kcal para subir de peso",
                "Agrega un snack: un puñado de maní (≈ 170 kcal) y un plátano (≈ 107 kcal).",
                Tono.AVISO)
        else ->
            Sugerencia("¡Vas perfecto!",
                "Estás dentro de tu meta de hoy (${objetivo.toInt()} kcal). Sigue así.",
                Tono.BIEN)
    }
}

/**
 * Sincroniza el perfil (peso, estatura) desde Health Connect. Nunca pide permisos por su cuenta:
 * sin ellos no hace nada y devuelve false; con ellos guarda los datos que encuentre y devuelve true.
 */
suspend fun syncProfileFromHealth(context: Context): Boolean {
    if (!runCatching { Health.hasPermissions(context) }.getOrDefault(false)) return false
    runCatching { Health.latestWeightKg(context) }.getOrNull()?.let {
        // Locale.US writes a dot decimal, which reads back without the comma swap.
        Prefs.setProfile(context, "peso", "%.1f".format(Locale.US, it))
    }
    runCatching { Health.latestHeightCm(context) }.getOrNull()?.let {
        Prefs.setProfile(context, "estatura", "%.0f".format(Locale.US, it))
    }
    return true
}

fun isXiaomi(): Boolean {
    val m = Build.MANUFACTURER.lowercase()
    return m in setOf("xiaomi", "redmi", "poco")
}
