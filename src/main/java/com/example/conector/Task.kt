package com.example.conector

/**
 * Tasks sharing date, time and task text share one key.
 */
data class Task(
    val fecha: String, val hora: String, val tipo: String, val tarea: String,
    val app: String, val verificacion: String, val minutos: Int,
    val hechoEnHoja: Boolean = false, val detalle: String = ""
) { val key: String get() = "$fecha|$hora|$tarea" }  // id estable para completadas
