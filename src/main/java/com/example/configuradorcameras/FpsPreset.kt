/*
 * Named frame-rate presets; only CUSTOM has a null value.
 */
package com.example.configuradorcameras

enum class FpsPreset(val value: Int?) {
    MINIMUM(10),
    MEDIUM(15),
    MAXIMUM(25),
    CUSTOM(null)
}
