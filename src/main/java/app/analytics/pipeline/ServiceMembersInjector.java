package app.analytics.pipeline;

import proximity.listener.EventAcceptor;

/**
 * Fills AnalyticsSinkHolder.sink from the provider. The provider is read again on each call.
 */
public final class ServiceMembersInjector implements h.a<AnalyticsSinkHolder> {
  private final j.a.a<EventAcceptor> provider;

  public ServiceMembersInjector(j.a.a<EventAcceptor> provider) {
    this.provider = provider;
  }

  public static h.a<AnalyticsSinkHolder> create(j.a.a<EventAcceptor> provider) {
    return new ServiceMembersInjector(provider);
  }

  @Override
  public void a(AnalyticsSinkHolder instance) {
    // A null instance is rejected before the provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.sink = provider.get();
  }
}
