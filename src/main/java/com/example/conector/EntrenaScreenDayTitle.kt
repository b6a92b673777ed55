/*
 * Shows a lazy list section title naming the day that diaNombre gives for dow.
 */
package com.example.conector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EntrenaScreenDayTitle(private val dow: Int) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            SectionTitle(diaNombre(dow))
        }
    }
}
