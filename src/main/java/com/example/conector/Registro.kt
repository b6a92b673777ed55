/*
 * Immutable entry of three strings and an Int, compared by value.
 */
package com.example.conector

/**
 * No field is checked, so any String or Int is accepted.
 */
data class Registro(
    val nombre: String,
    val kcal: Int,
    val comida: String,
    val hora: String
)
