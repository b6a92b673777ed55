/*
 * Lists the training places, each with a label shown to users.
 */
package com.example.conector

enum class Lugar(val etiqueta: String) { CASA("Casa"), PESAS("Casa con pesas caseras"), GYM("Gimnasio") }
