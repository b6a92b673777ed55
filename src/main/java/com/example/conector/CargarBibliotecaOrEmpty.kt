/*
 * Loads the exercise library, turning any thrown exception into an empty list.
 */
package com.example.conector

import android.content.Context

suspend fun cargarBibliotecaOrEmpty(c: Context): List<Ejercicio> =
    runCatching { Biblioteca.cargar(c) }.getOrElse { emptyList() }
