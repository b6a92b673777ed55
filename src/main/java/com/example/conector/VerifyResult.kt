package com.example.conector

/** Resultado de verificar una tarea: si quedó hecha y el mensaje que se muestra. */
data class VerifyResult(val done: Boolean, val message: String)
