// Stand-in for the analytics SDK's Room database (the class Room's annotation processor would write; this build
// runs no processor): the tables that caldalin.android.sdk.data.tracking.TrackingDataDaoImpl reads and writes,
// tracking_data and its custom_params (deleted with their request), opened through app.data.DatabaseFactory.
package u.a.a

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import caldalin.android.sdk.data.tracking.TrackingDataDao
import caldalin.android.sdk.data.tracking.TrackingDataDaoImpl

abstract class CaldalinDatabase : RoomDatabase() {
    abstract fun trackingDataDao(): TrackingDataDao
}

/** Built by Room.databaseBuilder, which looks for the database class's name plus "_Impl". */
class CaldalinDatabase_Impl : CaldalinDatabase() {
    private val dao: TrackingDataDao by lazy { TrackingDataDaoImpl(this) }

    override fun trackingDataDao(): TrackingDataDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `tracking_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `context_name` TEXT, `api_level` TEXT, `os_version` TEXT, `device_manufacturer` TEXT, `device_model` TEXT, `country` TEXT, `language` TEXT, `screen_resolution` TEXT, `time_zone` TEXT, `time_stamp` TEXT, `force_new_session` TEXT, `app_first_open` TEXT, `caldalin_version` TEXT, `app_version_name` TEXT, `app_version_code` TEXT, `request_state` TEXT)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `custom_params` (`custom_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `track_id` INTEGER NOT NULL, `param_key` TEXT, `param_value` TEXT, FOREIGN KEY(`track_id`) REFERENCES `tracking_data`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_params_track_id` ON `custom_params` (`track_id`)")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `custom_params`")
                db.execSQL("DROP TABLE IF EXISTS `tracking_data`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // the cascade from tracking_data to custom_params needs foreign keys on
                db.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(db)
            }

            // Every schema passes here; Room's generated code compares each table with the
            // expected one and throws on a mismatch.
            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, "caldalin-tracking-1")
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, "tracking_data", "custom_params")

    override fun clearAllTables() {
        runInTransaction {
            // Only tracking_data is emptied, and the cascade switched on in onOpen removes the
            // custom_params rows; Room's generated code deletes from each table with foreign keys
            // turned off.
            openHelper.writableDatabase.execSQL("DELETE FROM `tracking_data`")
        }
    }
}
