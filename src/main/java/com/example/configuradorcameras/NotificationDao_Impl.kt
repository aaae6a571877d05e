/*
 * Saves, lists, counts and deletes rows of the notifications table for NotificationDao on top of a
 * Room database. The constructor builds one insert adapter whose SQL and bind step map each
 * Notification field to a numbered placeholder. getAll looks up column indexes by name and copies
 * each row back into a Notification. Every method runs its statement through performSuspending on
 * the shared database: reads are marked read-only, and writes run inside a transaction. Each
 * statement the methods prepare themselves is closed in a finally block, so a failing step does
 * not leave it open.
 */
package com.example.configuradorcameras

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNotification: EntityInsertAdapter<Notification>
  init {
    this.__db = __db
    this.__insertAdapterOfNotification = object : EntityInsertAdapter<Notification>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `notifications` (`id`,`token`,`user`,`title`,`message`,`priority`,`imageFileName`,`timestamp`,`cameraIp`,`rawSettingsJson`,`latitude`,`longitude`,`azimuth`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers must follow the column order in createQuery. Positions 1 to 8 hold
      // non-null fields and are bound directly. Positions 9 to 13 are nullable and get bindNull
      // when the field is null.
      protected override fun bind(statement: SQLiteStatement, entity: Notification) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.token)
        statement.bindText(3, entity.user)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.message)
        statement.bindLong(6, entity.priority.toLong())
        statement.bindText(7, entity.imageFileName)
        statement.bindText(8, entity.timestamp)
        val _tmpCameraIp: String? = entity.cameraIp
        if (_tmpCameraIp == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCameraIp)
        }
        val _tmpRawSettingsJson: String? = entity.rawSettingsJson
        if (_tmpRawSettingsJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRawSettingsJson)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpLongitude)
        }
        val _tmpAzimuth: Float? = entity.azimuth
        if (_tmpAzimuth == null) {
          statement.bindNull(13)
        } else {
          // The Float azimuth is widened to Double for binding and narrowed back with toFloat when
          // getAll reads it.
          statement.bindDouble(13, _tmpAzimuth.toDouble())
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction; the adapter prepares its statement, binds the
   * Notification and executes it.
   */
  public override suspend fun insert(notification: Notification) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfNotification.insert(_connection, notification)
    }
  }

  public override suspend fun getAll(): List<Notification> {
    val _sql: String = "SELECT * FROM notifications"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once before the loop, so the mapping does not depend on the
        // column order of SELECT *. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfImageFileName: Int = getColumnIndexOrThrow(_stmt, "imageFileName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCameraIp: Int = getColumnIndexOrThrow(_stmt, "cameraIp")
        val _columnIndexOfRawSettingsJson: Int = getColumnIndexOrThrow(_stmt, "rawSettingsJson")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAzimuth: Int = getColumnIndexOrThrow(_stmt, "azimuth")
        val _result: MutableList<Notification> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: Notification
          val _tmpId: Int
          // id and priority are stored as 64-bit integers and narrowed with toInt, so a stored
          // value outside the Int range would not come back unchanged.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpUser: String
          _tmpUser = _stmt.getText(_columnIndexOfUser)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpImageFileName: String
          _tmpImageFileName = _stmt.getText(_columnIndexOfImageFileName)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpCameraIp: String?
          if (_stmt.isNull(_columnIndexOfCameraIp)) {
            _tmpCameraIp = null
          } else {
            _tmpCameraIp = _stmt.getText(_columnIndexOfCameraIp)
          }
          val _tmpRawSettingsJson: String?
          if (_stmt.isNull(_columnIndexOfRawSettingsJson)) {
            _tmpRawSettingsJson = null
          } else {
            _tmpRawSettingsJson = _stmt.getText(_columnIndexOfRawSettingsJson)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAzimuth: Float?
          if (_stmt.isNull(_columnIndexOfAzimuth)) {
            _tmpAzimuth = null
          } else {
            _tmpAzimuth = _stmt.getDouble(_columnIndexOfAzimuth).toFloat()
          }
          _item = Notification(_tmpId,_tmpToken,_tmpUser,_tmpTitle,_tmpMessage,_tmpPriority,_tmpImageFileName,_tmpTimestamp,_tmpCameraIp,_tmpRawSettingsJson,_tmpLatitude,_tmpLongitude,_tmpAzimuth)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM notifications"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields exactly one row even for an empty table, so the else branch returning 0
        // is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row whose id matches. An id with no matching row changes nothing and does not
   * throw.
   */
  public override suspend fun deleteById(id: Int) {
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single placeholder at index 1; the statement is stepped once and its result is
        // not read.
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no type converter classes are needed for the columns mapped
     * here.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
