/*
 * Builds the proximity event factory from the screen module, passing it the Clock taken from the
 * injected provider. A null result from the module raises NullPointerException.
 */
package app.analytics.di;

import proximity.clock.Clock;
import proximity.listener.ProximityEventFactory;

public final class ContextFactory implements dagger.internal.Factory<ProximityEventFactory> {
  private final ProximityAnalyticsModule screenModule;

  private final javax.inject.Provider<Clock> contextProvider;

  public ContextFactory(
      ProximityAnalyticsModule screenModule,
      javax.inject.Provider<Clock> contextProvider) {
    this.screenModule = screenModule;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProximityEventFactory get() {
    // The clock is resolved on every get(). In AppComponent that provider is memoized, so all
    // event factories of one subcomponent get the same clock.
    ProximityEventFactory provider =
        screenModule.createEventFactory(contextProvider.get());
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<ProximityEventFactory> create(
      ProximityAnalyticsModule screenModule,
      javax.inject.Provider<Clock> contextProvider) {
    return new ContextFactory(screenModule, contextProvider);
  }
}
