package com.example.configuradorcameras

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bundles the icon, colours and title shown on one status card.
 */
private data class StatusCardVisuals(
    val icon: ImageVector,
    val containerColor: Color,
    val contentColor: Color,
    val title: String
)
