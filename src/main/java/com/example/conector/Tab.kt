package com.example.conector

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Label and icon shown for one tab.
 */
private data class Tab(val title: String, val icon: ImageVector)
