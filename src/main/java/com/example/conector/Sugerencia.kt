package com.example.conector

// ---------- Modelos ----------
data class Sugerencia(val titulo: String, val texto: String, val tono: Tono)
