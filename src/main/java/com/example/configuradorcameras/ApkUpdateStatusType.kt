/*
 * Stages of the app self-update; the screen gives each its own text.
 */
package com.example.configuradorcameras

enum class ApkUpdateStatusType {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    READY_TO_INSTALL,
    INSTALLING,
    ERROR
}
