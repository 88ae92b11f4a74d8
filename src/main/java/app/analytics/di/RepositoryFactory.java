/*
 * Produces the event sender by passing the event buffer from its provider to the database module's
 * createEventSender. This puts the sender after the store and the buffer in the app-level chain.
 */
package app.analytics.di;

import app.analytics.pipeline.EventBuffer;
import app.analytics.storage.EventSender;
import proximity.event.ProximityAnalyticsEvent;

public final class RepositoryFactory implements dagger.internal.Factory<EventSender> {
  private final DatabaseModule appModule;

  private final javax.inject.Provider<EventBuffer<ProximityAnalyticsEvent>> lazyProvider;

  public RepositoryFactory(
      DatabaseModule appModule,
      javax.inject.Provider<EventBuffer<ProximityAnalyticsEvent>> lazyProvider) {
    this.appModule = appModule;
    this.lazyProvider = lazyProvider;
  }

  @Override
  public EventSender get() {
    // On first use, lazyProvider.get() builds the buffer and its store through the memoized
    // providers. A null sender is rejected.
    EventSender provider = appModule.createEventSender(lazyProvider.get());
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<EventSender> create(
      DatabaseModule appModule,
      javax.inject.Provider<EventBuffer<ProximityAnalyticsEvent>> lazyProvider) {
    return new RepositoryFactory(appModule, lazyProvider);
  }
}
