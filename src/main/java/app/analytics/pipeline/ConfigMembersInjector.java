package app.analytics.pipeline;

import proximity.event.EventRecorder;

/**
 * Fills ProximityAnalyticsProvider.proximityAnalyticsReporter from the provider. The provider is
 * read again on each call.
 */
public final class ConfigMembersInjector implements h.a<ProximityAnalyticsProvider> {
  private final j.a.a<EventRecorder> provider;

  public ConfigMembersInjector(j.a.a<EventRecorder> provider) {
    this.provider = provider;
  }

  public static h.a<ProximityAnalyticsProvider> create(j.a.a<EventRecorder> provider) {
    return new ConfigMembersInjector(provider);
  }

  @Override
  public void a(ProximityAnalyticsProvider instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.proximityAnalyticsReporter = provider.get();
  }
}
