package com.example.conector

import java.time.format.DateTimeFormatter

/** "10:30" = 10 h 30 min. */
internal val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Comida con esa clave; SNACK si ninguna coincide. */
fun comidaDe(clave: String): Comida = Comida.values().firstOrNull { it.clave == clave } ?: Comida.SNACK

/** Comida inferida del nombre de una tarea ("Desayuno"…); null si no es una comida. */
fun comidaDeTarea(tarea: String): Comida? {
    // Matches by prefix on the normalized name, so "Cena ligera" is CENA.
    val t = normalizar(tarea)
    return when {
        t.startsWith("desayuno") -> Comida.DESAYUNO
        t.startsWith("almuerzo") -> Comida.ALMUERZO
        t.startsWith("cena") -> Comida.CENA
        // Both "merienda" and "snack" map to SNACK.
        t.startsWith("merienda") || t.startsWith("snack") -> Comida.SNACK
        else -> null
    }
}
