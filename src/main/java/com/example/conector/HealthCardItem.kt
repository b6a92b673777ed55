/*
 * Renders one lazy-list entry as a rounded card whose body is HealthConnectPermissionItem's
 * Content, given the same callback and state held here.
 */
package com.example.conector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class HealthCardItem(
    private val onConnectHealth: () -> Unit,
    private val healthOn: MutableState<Boolean>
) {

    @Composable
    fun LazyItemScope.Item() {
        Card(shape = RoundedCornerShape(20.dp)) {
            // A new item is built on every recomposition, but healthOn is the same MutableState
            // instance, so its value is shared with the caller.
            with(HealthConnectPermissionItem(
                onConnectHealth = onConnectHealth,
                healthOn = healthOn
            )) { Content() }
        }
    }
}
