package com.example.conector

// Tipos de evento de la agenda: tipo -> nombre legible. "Otro" es el valor por defecto
// para tipos no listados aquí.
val TIPOS_EVENTO = listOf(
    "desayuno" to "Desayuno", "almuerzo" to "Almuerzo", "merienda" to "Merienda", "cena" to "Cena",
    "ejercicio" to "Ejercicio", "ingles" to "Inglés", "programacion" to "Programación",
    "emprendimiento" to "Emprendimiento", "finanzas" to "Finanzas", "habito" to "Hábito", "otro" to "Otro"
)

/**
 * Types not listed in TIPOS_EVENTO fall back to "Otro".
 */
fun nombreTipo(tipo: String) = TIPOS_EVENTO.find { it.first == tipo }?.second ?: "Otro"

fun esComida(tipo: String) = tipo in setOf("desayuno", "almuerzo", "merienda", "cena")

// Días de la semana como texto amigable ({1, 2, 3, 4, 5} -> "Lunes a viernes").
val LETRAS = listOf("L", "M", "X", "J", "V", "S", "D")
private val NOMBRES_DIA = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")

/**
 * Days run from 1 (Monday) to 7 (Sunday); values outside 1..7 throw IndexOutOfBoundsException.
 */
fun letraDia(d: Int) = LETRAS[d - 1]

/**
 * An empty set matches no branch above the else and yields an empty string.
 */
fun diasTexto(dias: Set<Int>): String = when {
    dias == (1..7).toSet() -> "Todos los días"
    dias == (1..5).toSet() -> "Lunes a viernes"
    dias == setOf(6, 7) -> "Fin de semana"
    dias.size == 1 -> NOMBRES_DIA[dias.first() - 1]
    else -> dias.sorted().joinToString(" ") { LETRAS[it - 1] }
}
