/*
 * Draws one Registro entry as a rounded card: it unpacks the entry at the given index and hands
 * its fields, the index, the context and the shared list state on to FoodItemDetails.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class FoodItemCardContent(
    private val items: List<Registro>,
    private val context: Context,
    private val itemsState: MutableState<List<Registro>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Destructuring goes by position through component1 to component4, so these names follow
        // Registro's declaration order and not its property names. An index outside items throws
        // IndexOutOfBoundsException.
        val (nombre, kcal, comida, hora) = items[index]
        Card(shape = RoundedCornerShape(16.dp)) {
            FoodItemDetails(
                nombre,
                comida,
                hora,
                kcal,
                index,
                context,
                itemsState
            )
        }
    }
}
