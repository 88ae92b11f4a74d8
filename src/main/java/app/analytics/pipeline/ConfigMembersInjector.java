/*
 * Sets proximityAnalyticsReporter on a ProximityAnalyticsProvider to the recorder from its
 * provider. Each injectMembers call asks the provider again, so whether recorders are shared
 * depends on that provider.
 */
package app.analytics.pipeline;

import proximity.event.EventRecorder;

public final class ConfigMembersInjector implements dagger.MembersInjector<ProximityAnalyticsProvider> {
  private final javax.inject.Provider<EventRecorder> provider;

  public ConfigMembersInjector(javax.inject.Provider<EventRecorder> provider) {
    this.provider = provider;
  }

  public static dagger.MembersInjector<ProximityAnalyticsProvider> create(javax.inject.Provider<EventRecorder> provider) {
    return new ConfigMembersInjector(provider);
  }

  @Override
  public void injectMembers(ProximityAnalyticsProvider instance) {
    // A null target throws before the provider is touched, so no recorder is built.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.proximityAnalyticsReporter = provider.get();
  }
}
