package app.analytics.di;

import proximity.clock.Clock;
import proximity.listener.ProximityEventFactory;

/**
 * Builds the ProximityEventFactory from the screen module. The Clock comes from its provider.
 */
public final class ContextFactory implements h.b.b<ProximityEventFactory> {
  private final ProximityAnalyticsModule screenModule;

  private final j.a.a<Clock> contextProvider;

  public ContextFactory(
      ProximityAnalyticsModule screenModule,
      j.a.a<Clock> contextProvider) {
    this.screenModule = screenModule;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProximityEventFactory get() {
    // The clock is requested only when get() runs, so building this factory does not build a
    // clock.
    ProximityEventFactory provider =
        screenModule.createEventFactory(contextProvider.get());
    h.b.c_2.b(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static h.b.b<ProximityEventFactory> create(
      ProximityAnalyticsModule screenModule,
      j.a.a<Clock> contextProvider) {
    return new ContextFactory(screenModule, contextProvider);
  }
}
