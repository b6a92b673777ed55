/*
 * Shows today's training as a lazy list card with 20.dp rounded corners, filling it with
 * EntrenaCardContent built from Entreno.meta and Entreno.lugar for the given context.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private class EntrenaScreenCardItem(private val context: Context) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Card(shape = RoundedCornerShape(20.dp)) {
                // The counter passed in starts at 0 and is remembered, so it keeps its value
                // across recompositions; the Card's column scope is handed to the content.
                EntrenaCardContent(Entreno.meta(context), context, remember { mutableIntStateOf(0) }, Entreno.lugar(context))(this)
            }
        }
    }
}
