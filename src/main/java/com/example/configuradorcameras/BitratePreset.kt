package com.example.configuradorcameras

/**
 * Video bitrate choices in kbps; CUSTOM carries no fixed value, so valueKbps is null for it.
 */
enum class BitratePreset(val valueKbps: Int?) {
    MINIMUM(512),
    MEDIUM(1024),
    MAXIMUM(2048),
    /**
     * Its null value makes PresetSelector show it as the custom option.
     */
    CUSTOM(null)
}
