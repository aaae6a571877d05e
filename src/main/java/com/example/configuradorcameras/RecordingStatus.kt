/*
 * Recording state of a camera, including unknown and error.
 */
package com.example.configuradorcameras

enum class RecordingStatus {
    UNKNOWN,
    RECORDING,
    NOT_RECORDING,
    ERROR
}
