/*
 * Builds one day's workout from a goal, a level, a weekday index and a place, with no shared
 * mutable state. String keys become enums through fallback lookups. A fixed seven-entry plan per
 * goal picks the day's block. The level then sets series, minutes and repetitions, and picks which
 * text to take from read-only per-place exercise tables. Everything is packed into an
 * Entrenamiento that also carries a search phrase, which youtubeBusqueda can turn into a search
 * URL.
 */
package com.example.conector

import java.net.URLEncoder

/**
 * Only the three listed keys are matched exactly, so any other string, including an empty or
 * mistyped one, yields BAJAR.
 */
fun metaEjercicioDe(clave: String): MetaEjercicio =
    when (clave) {
        "mantener" -> MetaEjercicio.MANTENER
        "recomp" -> MetaEjercicio.RECOMP
        "musculo" -> MetaEjercicio.MUSCULO
        else -> MetaEjercicio.BAJAR
    }

/**
 * Any key other than "pesas" or "gym" falls back to CASA, so a bad key still gives a usable place.
 */
fun lugarDe(clave: String): Lugar =
    when (clave) {
        "pesas" -> Lugar.PESAS
        "gym" -> Lugar.GYM
        else -> Lugar.CASA
    }

const val ENTRENOS_POR_NIVEL = 12
const val ENTRENOS_PARA_GYM = 36

/**
 * Each plan has exactly seven entries, indexed by the clamped diaSemana in entrenamientoDelDia, so
 * a list must keep seven items or a day would throw or be skipped.
 */
private fun semana(meta: MetaEjercicio): List<Bloque> = when (meta) {
    // BAJAR has the most cardio: two CARDIO days, one CARDIO_LARGO day and one DESCANSO.
    MetaEjercicio.BAJAR -> listOf(
        Bloque.EMPUJE, Bloque.CARDIO, Bloque.PIERNAS, Bloque.CARDIO,
        Bloque.TIRON, Bloque.CARDIO_LARGO, Bloque.DESCANSO
    )
    // MANTENER is the only plan with two DESCANSO days.
    MetaEjercicio.MANTENER -> listOf(
        Bloque.EMPUJE, Bloque.CARDIO, Bloque.PIERNAS, Bloque.DESCANSO,
        Bloque.TIRON, Bloque.MOVILIDAD, Bloque.DESCANSO
    )
    MetaEjercicio.RECOMP -> listOf(
        Bloque.EMPUJE, Bloque.CARDIO, Bloque.PIERNAS, Bloque.MOVILIDAD,
        Bloque.TIRON, Bloque.CARDIO_LARGO, Bloque.DESCANSO
    )
    // MUSCULO has no cardio and repeats EMPUJE and PIERNAS twice each.
    MetaEjercicio.MUSCULO -> listOf(
        Bloque.EMPUJE, Bloque.PIERNAS, Bloque.TIRON, Bloque.MOVILIDAD,
        Bloque.EMPUJE, Bloque.PIERNAS, Bloque.DESCANSO
    )
}

/* ── Ejercicios de fuerza por nivel (1..6), según el lugar ──── */

private val EN_CASA = mapOf(
    Bloque.EMPUJE to listOf(
        "flexiones en la pared, fondos en silla, flexiones con rodillas apoyadas",
        "flexiones con rodillas, fondos en silla, flexiones inclinadas en una mesa",
        "flexiones normales, fondos en silla, pike push-ups (pica)",
        "flexiones, flexiones diamante, fondos, pike push-ups",
        "flexiones declinadas (pies elevados), flexiones diamante, fondos lastrados",
        "flexiones arqueras, flexiones declinadas, pseudo-planche"
    ),
    Bloque.PIERNAS to listOf(
        "sentadillas, puente de glúteo, elevación de talones",
        "sentadillas, zancadas, puente de glúteo, talones",
        "sentadillas, zancadas alternas, puente a una pierna, talones",
        "sentadilla búlgara, zancadas, puente a una pierna, sentadilla con salto",
        "sentadilla búlgara con mochila, zancadas con salto, sentadilla con pausa",
        "sentadilla pistol asistida, búlgara con peso, saltos al cajón"
    ),
    Bloque.TIRON to listOf(
        "remo con mochila, superman, plancha 20 s",
        "remo con mochila, superman, plancha 30 s, bicho muerto",
        "remo con mochila cargada, superman con pausa, plancha 40 s",
        "remo a una mano con mochila, superman en Y-T, plancha 45 s",
        "remo con mochila pesada, dominadas negativas (si hay barra), plancha 60 s",
        "dominadas o remo invertido, superman con peso, plancha con toque de hombro"
    ),
    Bloque.CORE to listOf(
        "plancha, abdominales, elevación de piernas",
        "plancha, bicho muerto, elevación de piernas, plancha lateral",
        "plancha con toque de hombro, tijeras, plancha lateral con giro"
    )
)

/**
 * Each block has three entries instead of six, because ejercicios halves the level index for this
 * table, so levels 1-2, 3-4 and 5-6 share an entry.
 */
private val CON_PESAS = mapOf(
    Bloque.EMPUJE to listOf(
        "press de pecho en el piso con mancuernas, press de hombro sentado, flexiones",
        "press de pecho en banco o cama, press de hombro de pie, fondos en silla",
        "press de pecho con barra casera, press militar con barra, elevaciones laterales"
    ),
    Bloque.PIERNAS to listOf(
        "sentadilla goblet (mancuerna al pecho), peso muerto rumano con mancuernas, talones",
        "sentadilla con barra casera, zancadas con mancuernas, puente de glúteo con peso",
        "sentadilla búlgara con mancuernas, peso muerto con barra, step-up a una silla"
    ),
    Bloque.TIRON to listOf(
        "remo con mancuerna a una mano, curl de bíceps, plancha 40 s",
        "remo inclinado con barra casera, curl martillo, superman con pausa",
        "remo con barra, pullover con mancuerna, dominadas negativas si tienes barra"
    ),
    Bloque.CORE to listOf(
        "plancha, crunch con peso ligero, elevación de piernas",
        "plancha con peso, giro ruso con mancuerna, plancha lateral"
    )
)

/**
 * Has the same shape and the same halved indexing as CON_PESAS.
 */
private val EN_GYM = mapOf(
    Bloque.EMPUJE to listOf(
        "press de pecho en máquina, press de hombro en máquina, fondos asistidos",
        "press de banca con mancuernas, press militar con mancuernas, aperturas en polea",
        "press de banca con barra, press militar con barra, fondos en paralelas"
    ),
    Bloque.PIERNAS to listOf(
        "prensa de piernas, extensión de cuádriceps, curl femoral, talones en máquina",
        "sentadilla en Smith, peso muerto rumano con mancuernas, prensa, talones",
        "sentadilla con barra, peso muerto rumano con barra, zancadas, hip thrust"
    ),
    Bloque.TIRON to listOf(
        "jalón al pecho, remo en máquina, curl de bíceps en polea",
        "jalón al pecho, remo con mancuerna, face pull, curl con mancuernas",
        "dominadas asistidas o normales, remo con barra, face pull, curl con barra"
    ),
    Bloque.CORE to listOf(
        "plancha, crunch en polea, elevación de piernas colgado",
        "rueda abdominal, pallof press en polea, plancha lateral"
    )
)

/* ── Cardio por nivel (1..6): caminar → correr ──────────────── */

private val CARDIO = listOf(
    "caminata rápida",
    "caminata rápida con 1 min de trote cada 5 min",
    "trote suave alternado con caminata",
    "intervalos: 2 min trote / 1 min caminata",
    "trote continuo",
    "intervalos fuertes: 1 min rápido / 1 min suave"
)

/**
 * Has six entries, indexed like CARDIO by the level capped at 6, minus one.
 */
private val CARDIO_LARGO = listOf(
    "caminata larga",
    "caminata larga con tramos de trote",
    "trote suave continuo",
    "trote continuo a ritmo cómodo",
    "trote largo o bici",
    "trote largo con cambios de ritmo"
)

/**
 * Clamps the index into the list, so larger indices reuse the last entry and negative ones the
 * first. For example, index 5 on the three-item home CORE list returns item 2. The list must not
 * be empty, since coerceIn(0, -1) throws.
 */
private fun elegir(lista: List<String>, nivel: Int): String =
    lista[nivel.coerceIn(0, lista.size - 1)]

/**
 * Gets the level uncapped, so the clamp in elegir keeps high levels in range. At home, nivel 9
 * gives index 8, which is clamped to 5.
 */
private fun ejercicios(bloque: Bloque, lugar: Lugar, nivel: Int): String =
    when (lugar) {
        // A block missing from the table yields an empty string instead of failing.
        Lugar.CASA -> EN_CASA[bloque]?.let { elegir(it, nivel - 1) } ?: ""
        // Maps the level to a table index with integer halving: nivel 5 gives (5-1)/2 = 2, the
        // last entry.
        Lugar.PESAS -> CON_PESAS[bloque]?.let { elegir(it, (nivel - 1) / 2) } ?: ""
        Lugar.GYM -> EN_GYM[bloque]?.let { elegir(it, (nivel - 1) / 2) } ?: ""
    }

/**
 * Entrenamiento del día según el plan de la semana, el nivel y el lugar de cada uno.
 * La dificultad sube sola: con el nivel consigues más series, cargas más pesadas
 * (según el lugar) y ejercicios mejores, no hay nada que cambiar a mano.
 */
fun entrenamientoDelDia(
    meta: MetaEjercicio,
    nivel: Int,
    diaSemana: Int,
    lugar: Lugar = Lugar.CASA
): Entrenamiento {
    // Out-of-range days are clamped: negative values give entry 0 and values above 6 give entry 6.
    val bloque = semana(meta)[diaSemana.coerceIn(0, 6)]
    // n is at least 1. capado (1..6) drives the tables and the base numbers, and extra counts only
    // the levels above 6.
    val n = nivel.coerceAtLeast(1)
    val capado = n.coerceAtMost(6)
    val extra = (n - 6).coerceAtLeast(0)

    // Progresión: con el nivel suben las series y la carga; el cardio también progresa.
    val series = when (meta) {
        // MUSCULO gives 3 series at level 1 and hits the cap of 6 from level 4. RECOMP goes from 2
        // to 5. The other goals go from 2 up to 4 at level 6, since 2 + 5/2 = 4.
        MetaEjercicio.MUSCULO -> (2 + capado).coerceIn(2, 6)
        MetaEjercicio.RECOMP -> (2 + capado / 2).coerceIn(2, 6)
        else -> (2 + (capado - 1) / 2).coerceIn(2, 6)
    }
    // Grows 4 minutes per level up to 6, then 5 per extra level for at most three: level 6 gives
    // 40, level 9 or higher gives 55.
    val fuerzaMin = 20 + 4 * (capado - 1) + 5 * extra.coerceAtMost(3)
    // Integer math applies a 1.2 factor for BAJAR only. Level 1 gives 20*12/10 = 24, and the
    // maximum base of 65 (level 10 or higher) becomes 78.
    val cardioMin = (20 + 5 * (capado - 1) + 5 * extra.coerceAtMost(4)) * (if (meta == MetaEjercicio.BAJAR) 12 else 10) / 10
    // Home repetitions rise by 2 per level, from 8 at level 1 to 18 at level 6. Other places use a
    // fixed range and add load instead.
    val repeticiones = if (lugar == Lugar.CASA) "${8 + 2 * (capado - 1)}" else "10-12"
    // The load tip always goes outside the home. At home it appears only above level 6, because
    // the home tables stop at six entries.
    val consejoCarga = when {
        lugar != Lugar.CASA -> "\nUsa un peso con el que las 2 últimas repeticiones cuesten. Cuando hagas 12 en todas las series, sube 1-2 kg."
        extra > 0 -> "\nNivel avanzado: hazlas más lentas (3 s al bajar) o con la mochila más pesada."
        else -> ""
    }
    val donde = when (lugar) {
        Lugar.CASA -> "en casa"
        Lugar.PESAS -> "con mancuernas caseras"
        Lugar.GYM -> "en el gimnasio"
    }
    // Only the four strength blocks put this in front of their description.
    val calentamiento = "Calienta 5 min (movilidad y saltos suaves). "

    return when (bloque) {
        // The only branch that passes true, with 0 minutes and an empty search phrase.
        Bloque.DESCANSO -> Entrenamiento(
            "Día de descanso",
            "Hoy el cuerpo se recupera. Camina si quieres, pero sin rutina.",
            0, true, ""
        )
        Bloque.MOVILIDAD -> Entrenamiento(
            "Descanso activo",
            "Movilidad y estiramientos suaves (15 min).",
            15, false, "rutina de movilidad y estiramientos 15 minutos"
        )
        Bloque.EMPUJE -> Entrenamiento(
            "Tren superior (empuje)",
            calentamiento + ejercicios(bloque, lugar, n) + " · ${series}x$repeticiones" + consejoCarga,
            fuerzaMin, false, "rutina pecho hombros y tríceps " + donde + " principiantes"
        )
        Bloque.PIERNAS -> Entrenamiento(
            "Tren inferior (piernas y glúteos)",
            calentamiento + ejercicios(bloque, lugar, n) + " · ${series}x$repeticiones" + consejoCarga,
            fuerzaMin, false, "rutina piernas y glúteos " + donde + " principiantes"
        )
        Bloque.TIRON -> Entrenamiento(
            "Tren superior (tirón) y espalda",
            calentamiento + ejercicios(bloque, lugar, n) + " · ${series}x$repeticiones" + consejoCarga,
            fuerzaMin, false, "rutina espalda y bíceps " + donde + " principiantes"
        )
        // Uses five minutes less than the other strength blocks: 15 at level 1.
        Bloque.CORE -> Entrenamiento(
            "Abdomen y core",
            calentamiento + ejercicios(bloque, lugar, n) + " · ${series}x$repeticiones" + consejoCarga,
            fuerzaMin - 5, false, "rutina abdomen " + donde + " principiantes"
        )
        // The text stops changing after level 6 because capado caps it, while cardioMin keeps
        // growing through extra.
        Bloque.CARDIO -> Entrenamiento(
            "Cardio",
            elegir(CARDIO, capado - 1) + " · $cardioMin min",
            cardioMin, false, "cardio para principiantes " + elegir(CARDIO, capado - 1)
        )
        // Adds 10 minutes to cardioMin: BAJAR at level 1 gives 24 + 10 = 34.
        Bloque.CARDIO_LARGO -> Entrenamiento(
            "Cardio largo",
            elegir(CARDIO_LARGO, capado - 1) + " · ${cardioMin + 10} min",
            cardioMin + 10, false, "como empezar a correr principiantes"
        )
    }
}

/** Enlace de búsqueda en YouTube para la consulta dada. */
fun youtubeBusqueda(q: String): String =
    "https://www.youtube.com/results?search_query=" +
        URLEncoder.encode(q, "UTF-8")
