/*
 * Builds a Room database of the requested class under the given file name, with destructive
 * migration turned on.
 */
package app.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class DatabaseFactory {
    public static final <T extends RoomDatabase> T buildDatabase(Context context, String databaseName, Class<T> database) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(databaseName, "databaseName");
        Intrinsics.checkParameterIsNotNull(database, "database");
        // Passing the application context keeps the database from holding a shorter-lived context
        // such as an activity.
        RoomDatabase.Builder<T> builder = Room.databaseBuilder(context.getApplicationContext(), database, databaseName);
        // When no migration path to the current schema exists, Room drops and recreates the
        // tables, and stored data is lost.
        builder.fallbackToDestructiveMigration();
        RoomDatabase built = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(built, "Room.databaseBuilder(\n  …uctiveMigration().build()");
        return (T) built;
    }
}
