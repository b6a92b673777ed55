package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

/**
 * Wraps EntrenaCardContent in a card with 20 dp rounded corners. All four arguments pass through
 * unchanged, so the caller still owns the selection and the version counter.
 */
internal class EntrenaItemContent(
    private val meta: MetaEjercicio,
    private val context: Context,
    private val version: MutableIntState,
    private val lugar: Lugar,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(20.dp),
            content = EntrenaCardContent(
                meta = meta,
                context = context,
                version = version,
                lugar = lugar
            ),
        )
    }
}
