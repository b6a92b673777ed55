package com.example.conector

/**
 * Meta del plan: proteína y grasa en gramos por kg de peso, y el factor que se aplica a las kcal
 * quemadas del día para el objetivo calórico (menos de 1 = déficit, más de 1 = superávit).
 */
enum class MetaEjercicio(
    val etiqueta: String,
    val desc: String,
    val proteinaKg: Double,
    val grasaKg: Double,
    val factorKcal: Double,
) {
    BAJAR("Bajar de peso",
        "Déficit moderado: comes un 20 % menos de lo que gastas, con mucha proteína para cuidar el músculo. Más cardio en la semana.",
        2.0, 0.8, 0.8),
    MANTENER("Mantener",
        "Comes lo que gastas. Fuerza tres días y algo de cardio para seguir en forma.",
        1.6, 0.9, 1.0),
    RECOMP("Recomposición",
        "Bajar grasa y ganar músculo a la vez: déficit pequeño (10 %), fuerza y proteína alta.",
        2.2, 0.8, 0.9),
    MUSCULO("Ganar músculo",
        "Superávit pequeño (10 %) y más días de fuerza para subir músculo sin mucha grasa.",
        1.8, 1.0, 1.1),
}
