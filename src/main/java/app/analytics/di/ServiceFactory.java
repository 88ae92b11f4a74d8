/*
 * Builds the EventAcceptor by passing the event sender to the sink module's createAnalyticsSink.
 * It is the last link of the app-level chain and the one the screen subcomponents use.
 */
package app.analytics.di;

import app.analytics.storage.EventSender;
import proximity.listener.EventAcceptor;

public final class ServiceFactory implements dagger.internal.Factory<EventAcceptor> {
  private final ProximityAnalyticsSinkFactory dataModule;

  private final javax.inject.Provider<EventSender> repositoryProvider;

  public ServiceFactory(
      ProximityAnalyticsSinkFactory dataModule,
      javax.inject.Provider<EventSender> repositoryProvider) {
    this.dataModule = dataModule;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EventAcceptor get() {
    // The sender, and through it the buffer and the store, is resolved before the sink module is
    // called.
    EventAcceptor provider = dataModule.createAnalyticsSink(repositoryProvider.get());
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<EventAcceptor> create(
      ProximityAnalyticsSinkFactory dataModule,
      javax.inject.Provider<EventSender> repositoryProvider) {
    return new ServiceFactory(dataModule, repositoryProvider);
  }
}
