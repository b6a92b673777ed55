package com.example.conector

/** Tono de una sugerencia: da el color de su tarjeta. */
enum class Tono { INFO, AVISO, BIEN }
