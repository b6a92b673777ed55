/*
 * Immutable exercise record with equipment held as a list of strings.
 */
package com.example.conector

data class Ejercicio(
    val id: Int,
    val nombre: String,
    val descripcion: String,
    val categoria: String,
    val equipo: List<String>,
    val imagen: String,
)
