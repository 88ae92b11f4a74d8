/*
 * Writes the EventAcceptor from its provider into the sink field of an AnalyticsSinkHolder, asking
 * the provider once per injectMembers call.
 */
package app.analytics.pipeline;

import proximity.listener.EventAcceptor;

public final class ServiceMembersInjector implements dagger.MembersInjector<AnalyticsSinkHolder> {
  private final javax.inject.Provider<EventAcceptor> provider;

  public ServiceMembersInjector(javax.inject.Provider<EventAcceptor> provider) {
    this.provider = provider;
  }

  public static dagger.MembersInjector<AnalyticsSinkHolder> create(javax.inject.Provider<EventAcceptor> provider) {
    return new ServiceMembersInjector(provider);
  }

  @Override
  public void injectMembers(AnalyticsSinkHolder instance) {
    // A null target throws NullPointerException before any acceptor is resolved.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.sink = provider.get();
  }
}
