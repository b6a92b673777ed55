package com.example.conector

/** Un bloque del entrenamiento de hoy. */
data class Entrenamiento(
    val titulo: String,
    val detalle: String,
    val minutos: Int,
    val descanso: Boolean,
    val busqueda: String,
)
