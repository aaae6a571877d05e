package com.example.configuradorcameras

/**
 * Where and when a photo was taken; location and azimuth stay null when the phone had none.
 */
data class PhotoMetadata(
    val latitude: Double?,
    val longitude: Double?,
    val compassAzimuth: Float?,
    val capturedAtMillis: Long
)
