package com.example.conector

/** Resultado mostrable de una consulta a los internets. */
data class BusquedaEnLinea(
    val alimentos: List<Alimento>,
    val errores: List<String>,
)
