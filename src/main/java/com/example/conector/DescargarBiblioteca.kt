/*
 * Downloads the library, wrapping its Int result or any thrown exception in a Result.
 */
package com.example.conector

import android.content.Context

suspend fun descargarBiblioteca(c: Context): Result<Int> = runCatching { Biblioteca.descargar(c) }
