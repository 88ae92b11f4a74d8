/*
 * Creates the buffer of ProximityAnalyticsEvent objects by passing the SQLite store from its
 * provider to the database module's createEventBuffer. This ties the buffer to that store.
 */
package app.analytics.di;

import app.analytics.pipeline.EventBuffer;
import app.analytics.storage.SqliteEventStore;
import proximity.event.ProximityAnalyticsEvent;

public final class LazyFactory implements dagger.internal.Factory<EventBuffer<ProximityAnalyticsEvent>> {
  private final DatabaseModule appModule;

  private final javax.inject.Provider<SqliteEventStore> networkModuleProvider;

  public LazyFactory(
      DatabaseModule appModule,
      javax.inject.Provider<SqliteEventStore> networkModuleProvider) {
    this.appModule = appModule;
    this.networkModuleProvider = networkModuleProvider;
  }

  @Override
  public EventBuffer<ProximityAnalyticsEvent> get() {
    // The store is resolved first, so a failure building it surfaces here before any buffer
    // exists. A null buffer then fails the check below.
    EventBuffer<ProximityAnalyticsEvent> provider =
        appModule.createEventBuffer(networkModuleProvider.get());
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<EventBuffer<ProximityAnalyticsEvent>> create(
      DatabaseModule appModule,
      javax.inject.Provider<SqliteEventStore> networkModuleProvider) {
    return new LazyFactory(appModule, networkModuleProvider);
  }
}
