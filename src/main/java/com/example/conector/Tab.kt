/*
 * Pairs a label with an icon for one tab.
 */
package com.example.conector

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val title: String, val icon: ImageVector)
