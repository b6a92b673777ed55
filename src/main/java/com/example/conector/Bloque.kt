package com.example.conector

// Tipos de bloque de entrenamiento.
enum class Bloque {
    /**
     * Declaration order fixes each constant's ordinal and compareTo order.
     */
    EMPUJE,
    PIERNAS,
    TIRON,
    CARDIO,
    CARDIO_LARGO,
    CORE,
    MOVILIDAD,
    DESCANSO
}
