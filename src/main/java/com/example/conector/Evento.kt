package com.example.conector

/**
 * dias is a Set, so a repeated day counts once, and enlace defaults to an empty string.
 */
data class Evento(
    val id: String,
    val titulo: String,
    val tipo: String,
    val hora: String,
    val dias: Set<Int>,
    val minutos: Int,
    val enlace: String = "",
) {
    /** Evento nuevo y vacío, con un id propio. */
    constructor() : this(Agenda.nuevoId(), "", "otro", "", emptySet(), 0)
}
