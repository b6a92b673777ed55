/*
 * Loads the exercise library for a context; any exception from Biblioteca.cargar propagates.
 */
package com.example.conector

import android.content.Context

suspend fun cargarBiblioteca(c: Context): List<Ejercicio> = Biblioteca.cargar(c)
