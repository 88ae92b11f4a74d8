/*
 * Assembles the EventRecorder for one screen. It takes the app-wide acceptor, the screen's event
 * factory and the heartbeat generator from their providers and passes all three to the screen
 * module's createReporter. The app-level chain and the screen-level chain meet here, and
 * ConfigMembersInjector writes the resulting recorder into the analytics provider.
 */
package app.analytics.di;

import app.analytics.storage.ProximityHeartbeatGenerator;
import proximity.event.EventRecorder;
import proximity.listener.EventAcceptor;
import proximity.listener.ProximityEventFactory;

public final class ViewModelFactory implements dagger.internal.Factory<EventRecorder> {
  private final ProximityAnalyticsModule screenModule;

  private final javax.inject.Provider<EventAcceptor> apiServiceProvider;

  private final javax.inject.Provider<ProximityEventFactory> settingsProvider;

  private final javax.inject.Provider<ProximityHeartbeatGenerator> cacheProvider;

  public ViewModelFactory(
      ProximityAnalyticsModule screenModule,
      javax.inject.Provider<EventAcceptor> apiServiceProvider,
      javax.inject.Provider<ProximityEventFactory> settingsProvider,
      javax.inject.Provider<ProximityHeartbeatGenerator> cacheProvider) {
    this.screenModule = screenModule;
    this.apiServiceProvider = apiServiceProvider;
    this.settingsProvider = settingsProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public EventRecorder get() {
    // Java evaluates the arguments left to right, so the acceptor chain is built first, then the
    // clock and event factory, then the heartbeat generator.
    EventRecorder provider =
        screenModule.createReporter(
            apiServiceProvider.get(), settingsProvider.get(), cacheProvider.get());
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<EventRecorder> create(
      ProximityAnalyticsModule screenModule,
      javax.inject.Provider<EventAcceptor> apiServiceProvider,
      javax.inject.Provider<ProximityEventFactory> settingsProvider,
      javax.inject.Provider<ProximityHeartbeatGenerator> cacheProvider) {
    return new ViewModelFactory(screenModule, apiServiceProvider, settingsProvider, cacheProvider);
  }
}
