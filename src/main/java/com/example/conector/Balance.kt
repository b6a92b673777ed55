package com.example.conector

// Balance de calorías a partir de los datos de la app y de Health Connect.
data class Balance(
    val appKcal: Int,            // kcal registradas en la app
    val hcFood: Double,          // kcal de alimentos según Health Connect
    val active: Double,          // kcal activas quemadas
    val bmr: Double?,            // gasto basal, o null si no está disponible
    val healthOk: Boolean
) {
    val eaten get() = appKcal + hcFood
    /**
     * A BMR of 1500 gives a base of 1800.
     */
    val base get() = bmr?.times(1.2)       // BMR × 1.2
    val spent get() = base?.plus(active)
    /**
     * Null whenever bmr is null, because spent is then null too.
     */
    val diff get() = spent?.let { eaten - it } // > 0 superávit, < 0 déficit
}
