/*
 * Supplies Room with the notifications schema at runtime. Room opens the file through the delegate
 * from createOpenDelegate: createAllTables builds the table and stores the identity hash on a new
 * file, onValidateSchema compares the live table with the expected columns, and onOpen starts
 * change tracking. The table name also appears in createInvalidationTracker, clearAllTables and
 * dropAllTables, so a schema change has to touch the create SQL, the validation map and those
 * lists together. notificationDao hands out one lazily built DAO per database instance.
 */
package com.example.configuradorcameras

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

// Written by hand in the form Room 2.7's processor generates, since no processor runs in this
// build. The identity hash is this schema's own marker (an MD5 of its CREATE TABLE statement): it
// is stored in room_master_table on creation and checked on every open.
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first notificationDao() call; lazy's default locking means concurrent first calls
   * still get one instance.
   */
  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the @Database version. Both hash arguments are compared with the one
    // stored in room_master_table, so a file made for a different schema is not opened as this
    // one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "f668e5dadaa4995c844b380a990ce77a", "f668e5dadaa4995c844b380a990ce77a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types, NOT NULL flags and the primary key here must agree with the
        // TableInfo built in onValidateSchema, or validation fails on the very file this creates.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `token` TEXT NOT NULL, `user` TEXT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `priority` INTEGER NOT NULL, `imageFileName` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `cameraIp` TEXT, `rawSettingsJson` TEXT, `latitude` REAL, `longitude` REAL, `azimuth` REAL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed primary key keeps one row, so running creation again
        // overwrites the hash instead of adding a row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f668e5dadaa4995c844b380a990ce77a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the invalidation tracker can observe writes to notifications.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Expected columns keyed by name; each entry gives type affinity, notNull, primary-key
        // position (1 for id, 0 for the rest) and no default value.
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("token", TableInfo.Column("token", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("user", TableInfo.Column("user", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("imageFileName", TableInfo.Column("imageFileName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // cameraIp, rawSettingsJson, latitude, longitude and azimuth are nullable, matching the
        // columns created without NOT NULL.
        _columnsNotifications.put("cameraIp", TableInfo.Column("cameraIp", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("rawSettingsJson", TableInfo.Column("rawSettingsJson", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("azimuth", TableInfo.Column("azimuth", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No foreign keys or indices are expected for this table.
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        // Reads the actual table shape from the open connection, to compare with the expected one.
        val _existingNotifications: TableInfo = read(connection, "notifications")
        // On mismatch the result carries the expected and the found table info, and the open does
        // not succeed.
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notifications(com.example.configuradorcameras.Notification).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables, so only notifications is tracked for change notifications.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications")
  }

  public override fun clearAllTables() {
    // false because the schema has no foreign keys; every row of notifications is deleted.
    super.performClear(false, "notifications")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lets Room check that the type converters the DAO needs are registered; the list comes from
    // NotificationDao_Impl.
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations: this set and the list below are both empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily built DAO.
   */
  public override fun notificationDao(): NotificationDao = _notificationDao.value
}
