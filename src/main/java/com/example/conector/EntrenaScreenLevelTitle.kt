/*
 * Shows a lazy list section title reading "Nivel" followed by the given level number.
 */
package com.example.conector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EntrenaScreenLevelTitle(private val nivel: Int) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            SectionTitle("Nivel $nivel")
        }
    }
}
