/*
 * Wraps the health section in a rounded card for a lazy list item, passing all seven pieces of
 * state straight to HealthCardBody without reading any of them itself.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Tarjeta de salud: meta de ejercicio y datos físicos del usuario. */
internal class HealthCardContent(
    private val context: Context,
    private val meta: MutableState<MetaEjercicio>,
    private val healthOn: MutableState<Boolean>,
    private val peso: MutableState<String>,
    private val estatura: MutableState<String>,
    private val edad: MutableState<String>,
    private val sexo: MutableState<String>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item. The
     * 20 dp corner radius matches the alarm card.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Card(shape = RoundedCornerShape(20.dp)) {
        HealthCardBody(context, meta, healthOn, peso, estatura, edad, sexo)
    }
}
