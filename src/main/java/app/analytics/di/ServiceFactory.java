package app.analytics.di;

import app.analytics.storage.EventSender;
import proximity.listener.EventAcceptor;

/**
 * Each get() builds the sink through the data module. The EventSender it passes in is requested
 * from its provider at that moment, not at construction.
 */
public final class ServiceFactory implements h.b.b<EventAcceptor> {
  private final ProximityAnalyticsSinkFactory dataModule;

  private final j.a.a<EventSender> repositoryProvider;

  public ServiceFactory(
      ProximityAnalyticsSinkFactory dataModule,
      j.a.a<EventSender> repositoryProvider) {
    this.dataModule = dataModule;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EventAcceptor get() {
    EventAcceptor provider = dataModule.createAnalyticsSink(repositoryProvider.get());
    h.b.c_2.b(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static h.b.b<EventAcceptor> create(
      ProximityAnalyticsSinkFactory dataModule,
      j.a.a<EventSender> repositoryProvider) {
    return new ServiceFactory(dataModule, repositoryProvider);
  }
}
