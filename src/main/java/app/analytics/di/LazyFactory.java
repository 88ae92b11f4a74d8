package app.analytics.di;

import app.analytics.pipeline.EventBuffer;
import app.analytics.storage.SqliteEventStore;
import proximity.event.ProximityAnalyticsEvent;

/**
 * Builds the event buffer on top of the database store.
 */
public final class LazyFactory implements h.b.b<EventBuffer<ProximityAnalyticsEvent>> {
  private final DatabaseModule appModule;

  private final j.a.a<SqliteEventStore> networkModuleProvider;

  public LazyFactory(
      DatabaseModule appModule,
      j.a.a<SqliteEventStore> networkModuleProvider) {
    this.appModule = appModule;
    this.networkModuleProvider = networkModuleProvider;
  }

  @Override
  public EventBuffer<ProximityAnalyticsEvent> get() {
    // The store is fetched from its provider before createEventBuffer runs, so building a buffer
    // can trigger building the store.
    EventBuffer<ProximityAnalyticsEvent> provider =
        appModule.createEventBuffer(networkModuleProvider.get());
    h.b.c_2.b(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static h.b.b<EventBuffer<ProximityAnalyticsEvent>> create(
      DatabaseModule appModule,
      j.a.a<SqliteEventStore> networkModuleProvider) {
    return new LazyFactory(appModule, networkModuleProvider);
  }
}
