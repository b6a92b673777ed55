/*
 * Fixed set of four meals, each carrying a key, label, percentage and base time.
 */
package com.example.conector

/**
 * The four percentages total 100: 25+35+10+30.
 */
enum class Comida(val clave: String, val etiqueta: String, val porcentaje: Int, val horaBase: String) {
    DESAYUNO("desayuno", "Desayuno", 25, "08:30"),
    ALMUERZO("almuerzo", "Almuerzo", 35, "12:30"),
    SNACK("snack", "Merienda", 10, "16:00"),
    CENA("cena", "Cena", 30, "19:15");

    val titulo: String get() = etiqueta

    val emoji: String get() = when (this) {
        DESAYUNO -> "🍳"
        ALMUERZO -> "🍛"
        SNACK -> "🍎"
        CENA -> "🍲"
    }
}
