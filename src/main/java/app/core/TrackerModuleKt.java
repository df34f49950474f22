/*
 * Factory functions for shared infrastructure: a typed store for the SDK configuration, the Room
 * database and the Moshi instance. Each public provide method only calls a private builder. The
 * config store takes a Moshi, so that instance has to be created first.
 */
package app.core;

import adapters.CollectionAdapterFactory;
import adapters.ConfigAdapterFactory;
import adapters.EventAdapterFactory;
import adapters.ModelAdapterFactory;
import android.content.Context;
import com.permutive.android.common.moshi.DateAdapter;
import com.permutive.android.common.room.PermutiveDb;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.squareup.moshi.Moshi;
import errorreport.AppInfoProvider;
import storage.LocalRepository;
import app.storage.StoreFactory;
import app.storage.TypedStore;
import kotlin.jvm.internal.Intrinsics;

public final class TrackerModuleKt {
    public static final TypedStore<SdkConfiguration> provideConfigStore(Context context, Moshi moshi, AppInfoProvider appInfoProvider) {
        return createConfigStore(context, moshi, appInfoProvider);
    }

    public static final PermutiveDb provideDatabase(Context context, String databaseName) {
        return createDatabase(context, databaseName);
    }

    public static final Moshi provideMoshi() {
        return createMoshi();
    }

    private static final TypedStore<SdkConfiguration> createConfigStore(final Context context, final Moshi moshi, final AppInfoProvider appInfoProvider) {
        // Configuration is kept in a local repository named "configs" and exposed through a
        // StoreFactory typed to SdkConfiguration.
        return (new StoreFactory(new LocalRepository("configs", context, moshi), moshi, appInfoProvider))
                .forType(SdkConfiguration.class);
    }

    private static final PermutiveDb createDatabase(final Context context, final String databaseName) {
        // The file name is databaseName plus ".db", so "events" gives "events.db". A database at
        // schema version 1 is wiped and recreated, the migration from the companion's migration()
        // is registered for the upgrades it covers, and any downgrade also wipes the data.
        final PermutiveDb database = androidx.room.Room.databaseBuilder(context, PermutiveDb.class, Intrinsics.stringPlus(databaseName, ".db")).fallbackToDestructiveMigrationFrom(1).addMigrations(PermutiveDb.Companion.migration()).fallbackToDestructiveMigrationOnDowngrade().build();
        Intrinsics.checkNotNullExpressionValue(database, "databaseBuilder(context,\u2026ngrade()\n        .build()");
        return database;
    }

    private static final Moshi createMoshi() {
        // Moshi consults added adapters in the order they were added, so the model factory is
        // asked first and an earlier factory wins for a type that several can handle.
        final Moshi moshi = (new Moshi.Builder()).add(ModelAdapterFactory.INSTANCE).add(EventAdapterFactory.INSTANCE).add(ConfigAdapterFactory.INSTANCE).add(CollectionAdapterFactory.INSTANCE).add(DateAdapter.INSTANCE).build();
        Intrinsics.checkNotNullExpressionValue(moshi, "Builder()\n        .add(O\u2026Adapter)\n        .build()");
        return moshi;
    }
}
