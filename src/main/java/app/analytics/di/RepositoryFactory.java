package app.analytics.di;

import app.analytics.pipeline.EventBuffer;
import app.analytics.storage.EventSender;
import proximity.event.ProximityAnalyticsEvent;

/**
 * Builds the EventSender on top of the event buffer.
 */
public final class RepositoryFactory implements h.b.b<EventSender> {
  private final DatabaseModule appModule;

  private final j.a.a<EventBuffer<ProximityAnalyticsEvent>> lazyProvider;

  public RepositoryFactory(
      DatabaseModule appModule,
      j.a.a<EventBuffer<ProximityAnalyticsEvent>> lazyProvider) {
    this.appModule = appModule;
    this.lazyProvider = lazyProvider;
  }

  @Override
  public EventSender get() {
    // The buffer is fetched from its provider first. That can in turn build the database store.
    EventSender provider = appModule.createEventSender(lazyProvider.get());
    h.b.c_2.b(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static h.b.b<EventSender> create(
      DatabaseModule appModule,
      j.a.a<EventBuffer<ProximityAnalyticsEvent>> lazyProvider) {
    return new RepositoryFactory(appModule, lazyProvider);
  }
}
