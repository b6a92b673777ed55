/*
 * Lazy-list item that works out a suggestion from the context and balance on each composition and
 * shows it in a SugerenciaCard.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SugerenciaItem(private val context: Context, private val balance: Balance) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SugerenciaCard(sugerencia(context, balance))
    }
}
