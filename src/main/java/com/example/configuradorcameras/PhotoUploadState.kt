package com.example.configuradorcameras

/**
 * Progress of one photo from the capture request until it is stored for a later send.
 */
sealed class PhotoUploadState {
    object Idle : PhotoUploadState()
    object Capturing : PhotoUploadState()
    object Saving : PhotoUploadState()
    /**
     * Success and Failure carry a message; the other states carry none.
     */
    data class Success(val message: String) : PhotoUploadState()
    data class Failure(val message: String) : PhotoUploadState()
}
