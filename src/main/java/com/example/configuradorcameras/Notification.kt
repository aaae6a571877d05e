package com.example.configuradorcameras

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored field report, kept until Pushover accepts it. The constructor order is the column
 * order NotificationDao_Impl reads and AppDatabase_Impl creates; [imageFileName] names a file in
 * PushoverRepository's image folder, or is empty when the report has no image.
 */
@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val token: String,
    val user: String,
    val title: String,
    val message: String,
    val priority: Int,
    val imageFileName: String,
    // Epoch seconds as text, the form Pushover's timestamp field takes.
    val timestamp: String,
    val cameraIp: String?,
    val rawSettingsJson: String?,
    val latitude: Double?,
    val longitude: Double?,
    val azimuth: Float?
)
