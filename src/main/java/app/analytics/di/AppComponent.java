/*
 * Wires the analytics object graph. The builder takes a required database module and an optional
 * sink module, and the component builds memoized app-wide providers in dependency order: store,
 * event buffer, event sender, event acceptor. Each screen module passed to createComponent gets
 * its own subcomponent with a clock, an event factory and a heartbeat generator. The subcomponent
 * combines these with the shared acceptor into an EventRecorder, which inject() sets on a
 * ProximityAnalyticsProvider.
 */
package app.analytics.di;

import app.analytics.pipeline.ConfigMembersInjector;
import app.analytics.pipeline.EventBuffer;
import app.analytics.pipeline.ProximityAnalyticsProvider;
import app.analytics.pipeline.ServiceMembersInjector;
import app.analytics.storage.EventSender;
import app.analytics.storage.ProximityHeartbeatGenerator;
import app.analytics.storage.SqliteEventStore;
import proximity.clock.Clock;
import proximity.event.EventRecorder;
import proximity.event.ProximityAnalyticsEvent;
import proximity.listener.EventAcceptor;
import proximity.listener.ProximityEventFactory;

public final class AppComponent implements AnalyticsComponentFactory {
  private javax.inject.Provider<SqliteEventStore> networkModuleProvider;
  private javax.inject.Provider<EventBuffer<ProximityAnalyticsEvent>> lazyProvider;
  private javax.inject.Provider<EventSender> repositoryProvider;

  private javax.inject.Provider<EventAcceptor> apiServiceProvider;

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck memoizes each factory, so every consumer shares one instance. Each later factory
    // captures the earlier field's value at this moment, so these assignments must keep this order
    // or a null provider is passed in.
    this.networkModuleProvider = dagger.internal.DoubleCheck.provider(ConfigFactory.create(builder.appModule));
    this.lazyProvider = dagger.internal.DoubleCheck.provider(LazyFactory.create(builder.appModule, networkModuleProvider));
    this.repositoryProvider = dagger.internal.DoubleCheck.provider(RepositoryFactory.create(builder.appModule, lazyProvider));
    // The screen subcomponents read this provider, so every screen shares one acceptor.
    this.apiServiceProvider =
        dagger.internal.DoubleCheck.provider(ServiceFactory.create(builder.dataModule, repositoryProvider));
    ServiceMembersInjector.create(apiServiceProvider);
  }

  @Override
  public ProximityReporterInjector createComponent(
      ProximityAnalyticsModule screenModule) {
    // Each call builds a new subcomponent whose screen-level providers are not shared with any
    // other subcomponent.
    return new ScreenSubcomponent(screenModule);
  }

  private AppComponent(Builder builder) {
    initialize(builder);
  }

  private final class ScreenSubcomponent implements ProximityReporterInjector {
    private final ProximityAnalyticsModule screenModule;
    private javax.inject.Provider<Clock> contextProvider;

    private javax.inject.Provider<ProximityEventFactory> settingsProvider;

    private javax.inject.Provider<ProximityHeartbeatGenerator> cacheProvider;

    private javax.inject.Provider<EventRecorder> viewModelProvider;

    private dagger.MembersInjector<ProximityAnalyticsProvider>
        presenterFactory;

    private void initialize(final ProximityAnalyticsModule screenModule) {
      // The clock must be assigned first because the event factory provider below captures it.
      this.contextProvider = dagger.internal.DoubleCheck.provider(LoggerFactory.create(screenModule));
      this.settingsProvider =
          dagger.internal.DoubleCheck.provider(ContextFactory.create(screenModule, contextProvider));
      this.cacheProvider = dagger.internal.DoubleCheck.provider(ApiFactory.create(screenModule));

      this.viewModelProvider =
          dagger.internal.DoubleCheck.provider(
              ViewModelFactory.create(
                  screenModule,
                  apiServiceProvider,
                  settingsProvider,
                  cacheProvider));

      // Writes this subcomponent's memoized recorder into every ProximityAnalyticsProvider passed
      // to inject().
      presenterFactory =
          ConfigMembersInjector.create(viewModelProvider);
    }

    @Override
    public void inject(ProximityAnalyticsProvider analytics_service) {
      presenterFactory.injectMembers(analytics_service);
    }

    private ScreenSubcomponent(ProximityAnalyticsModule screenModule) {

      // A null module fails here, before any provider is built.
      dagger.internal.Preconditions.checkNotNull(screenModule);
      this.screenModule = screenModule;
      initialize(screenModule);
    }
  }

  public static final class Builder {
    private DatabaseModule appModule;

    private ProximityAnalyticsSinkFactory dataModule;

    public Builder setDataModule(ProximityAnalyticsSinkFactory dataModule) {
      dagger.internal.Preconditions.checkNotNull(dataModule);
      this.dataModule = dataModule;
      return this;
    }



    public AnalyticsComponentFactory build() {
      // There is no default database module, so build() throws IllegalStateException. An unset
      // sink module is created with its no-argument constructor instead.
      if (appModule == null) {
        throw new IllegalStateException(DatabaseModule.class.getCanonicalName() + " must be set");
      }
      if (dataModule == null) {
        this.dataModule = new ProximityAnalyticsSinkFactory();
      }
      return new AppComponent(this);
    }

    public Builder setAppModule(DatabaseModule appModule) {
      dagger.internal.Preconditions.checkNotNull(appModule);
      this.appModule = appModule;
      return this;
    }

    private Builder() {}
  }
}
