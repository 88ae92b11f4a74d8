package app.analytics.di;

import app.analytics.storage.ProximityHeartbeatGenerator;
import proximity.event.EventRecorder;
import proximity.listener.EventAcceptor;
import proximity.listener.ProximityEventFactory;

/**
 * Builds the EventRecorder from the screen module and three providers. None of them is read until
 * get() is called.
 */
public final class ViewModelFactory implements h.b.b<EventRecorder> {
  private final ProximityAnalyticsModule screenModule;

  private final j.a.a<EventAcceptor> apiServiceProvider;

  private final j.a.a<ProximityEventFactory> settingsProvider;

  private final j.a.a<ProximityHeartbeatGenerator> cacheProvider;

  public ViewModelFactory(
      ProximityAnalyticsModule screenModule,
      j.a.a<EventAcceptor> apiServiceProvider,
      j.a.a<ProximityEventFactory> settingsProvider,
      j.a.a<ProximityHeartbeatGenerator> cacheProvider) {
    this.screenModule = screenModule;
    this.apiServiceProvider = apiServiceProvider;
    this.settingsProvider = settingsProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public EventRecorder get() {
    // Providers are read left to right: sink, then event factory, then heartbeat generator. This
    // matches the argument order that createReporter receives.
    EventRecorder provider =
        screenModule.createReporter(
            apiServiceProvider.get(), settingsProvider.get(), cacheProvider.get());
    h.b.c_2.b(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static h.b.b<EventRecorder> create(
      ProximityAnalyticsModule screenModule,
      j.a.a<EventAcceptor> apiServiceProvider,
      j.a.a<ProximityEventFactory> settingsProvider,
      j.a.a<ProximityHeartbeatGenerator> cacheProvider) {
    return new ViewModelFactory(screenModule, apiServiceProvider, settingsProvider, cacheProvider);
  }
}
