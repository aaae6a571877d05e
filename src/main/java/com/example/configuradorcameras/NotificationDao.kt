/*
 * Room access to the stored reports: insert one, read all, count them, and delete one by id. Every
 * call is a suspend function.
 */
package com.example.configuradorcameras

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Implemented by the given NotificationDao_Impl.
 */
@Dao
interface NotificationDao {
    @Insert
    suspend fun insert(notification: Notification)

    @Query("SELECT * FROM notifications")
    suspend fun getAll(): List<Notification>

    @Query("SELECT COUNT(*) FROM notifications")
    suspend fun getCount(): Int

    @Query("DELETE FROM notifications WHERE id = :id")
    suspend fun deleteById(id: Int)
}
