/*
 * Provides the Clock for a screen subcomponent by calling the screen module's createTimer and
 * throws NullPointerException on null. It needs no inputs, so it starts the screen-level chain.
 */
package app.analytics.di;

import proximity.clock.Clock;

public final class LoggerFactory implements dagger.internal.Factory<Clock> {
  private final ProximityAnalyticsModule screenModule;

  public LoggerFactory(ProximityAnalyticsModule screenModule) {
    this.screenModule = screenModule;
  }

  @Override
  public Clock get() {
    Clock provider = screenModule.createTimer();
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<Clock> create(ProximityAnalyticsModule screenModule) {
    return new LoggerFactory(screenModule);
  }
}
