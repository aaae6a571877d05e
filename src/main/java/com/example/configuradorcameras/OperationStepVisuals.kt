package com.example.configuradorcameras

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bundles the text, colours and icon shown for one operation step.
 */
private data class OperationStepVisuals(
    val statusText: String,
    val containerColor: Color,
    val contentColor: Color,
    val icon: ImageVector
)
