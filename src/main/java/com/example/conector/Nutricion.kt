package com.example.conector

import android.content.Context
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Nutrición: la comida más probable según la hora (de tu propio registro), los gramos/macros según
 * tu objetivo, y un plato práctico contextualizado — sin fórmulas opacas.
 */
object Nutricion {

    fun horaActual(): String = LocalTime.now().format(HH_MM)

    /** Hora típica de comer aprendida del registro (promedio del primer registro por día, últimas 3 semanas). */
    fun horarioAprendido(ctx: Context, comida: Comida): LocalTime? {
        val hoy = LocalDate.now()
        // Days 1..21 back, so today never counts. Each day gives its earliest time for this meal,
        // and days without one are dropped.
        val minutos = (1..21).mapNotNull { d ->
            Prefs.food(ctx, hoy.minusDays(d.toLong()).toString())
                .filter { it.comida == comida.clave }
                .mapNotNull { parseHora(it.hora) }
                .minOrNull()
                ?.let { it.hour * 60 + it.minute }
        }
        // Needs at least 3 days with a record, otherwise null and horario uses horaBase.
        if (minutos.size < 3) return null
        // This is the mean, e.g. 12:10, 12:40, 13:10 gives 730, 760, 790 minutes, so 760, which is
        // 12:40.
        val promedio = minutos.average().roundToInt()
        return LocalTime.of(promedio / 60, promedio % 60)
    }

    /**
     * horaBase must parse as HH:mm, or the !! throws.
     */
    fun horario(ctx: Context, comida: Comida): LocalTime =
        horarioAprendido(ctx, comida) ?: parseHora(comida.horaBase)!!

    /** La comida aún no registrada hoy más cercana en hora a `ahora` (SNACK si ya están todas). */
    fun sugerida(ctx: Context, ahora: LocalTime = LocalTime.now()): Comida {
        val hechas = Prefs.foodToday(ctx).map { it.comida }.toSet()
        val minAhora = ahora.hour * 60 + ahora.minute
        return Comida.values()
            .filter { it.clave !in hechas }
            .ifEmpty { listOf(Comida.SNACK) }
            .minBy { abs(horario(ctx, it).let { t -> t.hour * 60 + t.minute } - minAhora) }
    }

    fun registrada(ctx: Context, comida: Comida): Boolean =
        Prefs.foodToday(ctx).any { it.comida == comida.clave }

    /** Hora del aviso: 45 min después de cuándo sueles comer; sin horario aprendido, la hora de la tarea. */
    fun horaAviso(ctx: Context, comida: Comida, horaTarea: LocalTime?): LocalTime? =
        horarioAprendido(ctx, comida)?.plusMinutes(45) ?: horaTarea

    // --- Objetivos (antropométricos; no diagnóstico) ---

    /** Peso para las fórmulas: el real, con tope en el peso de IMC 25 si hay estatura. */
    fun pesoReferencia(ctx: Context): Double? {
        val peso = Prefs.profile(ctx, "peso").replace(',', '.').toDoubleOrNull() ?: return null
        // Without a height the weight is not capped. 170 cm caps it at 25 × 1.7 × 1.7 = 72.25 kg.
        val estM = (Prefs.profile(ctx, "estatura").replace(',', '.').toDoubleOrNull() ?: return peso) / 100.0
        return minOf(peso, 25.0 * estM * estM)
    }

    data class Macros(val kcal: Int, val proteina: Int, val grasa: Int, val carbos: Int)

    /** Macros del día según tu objetivo (`Entreno`) + kcal estimadas; los carbos cubren el resto. Null sin peso. */
    fun macros(ctx: Context, kcal: Double): Macros? {
        val peso = pesoReferencia(ctx) ?: return null
        val meta  = Entreno.meta(ctx)
        val prot  = meta.proteinaKg * peso
        val grasa = meta.grasaKg * peso
        /**
         * 2000 kcal with 140 g protein and 60 g fat gives (2000 − 560 − 540) / 4 = 225 g. Carbs
         * never drop below 50 g.
         */
        val carbos = ((kcal - prot * 4 - grasa * 9) / 4).coerceAtLeast(50.0)
        return Macros(kcal.roundToInt(), prot.roundToInt(), grasa.roundToInt(), carbos.roundToInt())
    }

    // --- Plato práctico (referencias, no medicina) ---

    /** Cantidades concretas por la porción de la comida (huevos, arroz cocido, proteína…). */
    fun plato(m: Macros, comida: Comida): String {
        // porcentaje is a percent, so 30 scales the day by 0.3.
        val f = comida.porcentaje / 100.0
        val kcal = (m.kcal * f).roundToInt()
        val prot = m.proteina * f
        return when (comida) {
            Comida.DESAYUNO -> {
                // 26 g protein gives 4 eggs. The count always stays between 1 and 4.
                val huevos = (prot / 6.5).roundToInt().coerceIn(1, 4)
                "≈ $kcal kcal: $huevos huevos (o yogur natural) + avena o pan integral + 1 fruta."
            }
            Comida.ALMUERZO -> {
                // 31 g protein gives 100 g of food.
                val proteinaG = (prot / 0.31).roundToInt()
                val carbosG = ((m.carbos * f) / 0.28).roundToInt()
                "≈ $kcal kcal: pollo, carne o pescado ≈ $proteinaG g + arroz/papa ≈ $carbosG g cocido + medio plato de verduras."
            }
            Comida.SNACK -> "≈ $kcal kcal: 1 fruta + un puñado de maní (20 g), o un yogur."
            Comida.CENA -> {
                val proteinaG = (prot / 0.31).roundToInt()
                "≈ $kcal kcal: proteína ≈ $proteinaG g (pollo, atún, huevo, queso fresco) + verduras + poco carbohidrato."
            }
        }
    }

    const val SIN_SUENO =
        "Para no tener sueño en la tarde: proteína y verduras primero, el arroz o la tortilla en porción normal " +
        "(no doble), sin refresco ni postre, come despacio y camina 10 minutos después."
}
