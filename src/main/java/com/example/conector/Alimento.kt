package com.example.conector

// Ítem de la base de referencia: nombre, categoría amigable y porción habitual.
data class Alimento(val nombre: String, val categoria: String, val kcal100: Double, val porcion: String, val porcionG: Double)
