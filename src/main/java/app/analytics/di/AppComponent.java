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

/**
 * App-level graph: database store, event buffer, event sender, then sink, each built from the one
 * before. Every createComponent call shares this sink provider.
 */
public final class AppComponent implements AnalyticsComponentFactory {
  private j.a.a<SqliteEventStore> networkModuleProvider;
  private j.a.a<EventBuffer<ProximityAnalyticsEvent>> lazyProvider;
  private j.a.a<EventSender> repositoryProvider;

  private j.a.a<EventAcceptor> apiServiceProvider;

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order is required. Each create() reads the field assigned just before it, so moving a line
   * up would pass a null provider.
   */
  private void initialize(final Builder builder) {
    this.networkModuleProvider = h.b.a.a(ConfigFactory.create(builder.appModule));
    this.lazyProvider = h.b.a.a(LazyFactory.create(builder.appModule, networkModuleProvider));
    this.repositoryProvider = h.b.a.a(RepositoryFactory.create(builder.appModule, lazyProvider));
    this.apiServiceProvider =
        h.b.a.a(ServiceFactory.create(builder.dataModule, repositoryProvider));
    ServiceMembersInjector.create(apiServiceProvider);
  }

  @Override
  public ProximityReporterInjector createComponent(
      ProximityAnalyticsModule screenModule) {
    // A new subcomponent on every call. Its clock, event factory, heartbeat generator and recorder
    // providers are not shared with other calls.
    return new ScreenSubcomponent(screenModule);
  }

  private AppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Screen-level graph. Its recorder depends on the outer apiServiceProvider, which the outer
   * constructor has already set.
   */
  private final class ScreenSubcomponent implements ProximityReporterInjector {
    private final ProximityAnalyticsModule screenModule;
    private j.a.a<Clock> contextProvider;

    private j.a.a<ProximityEventFactory> settingsProvider;

    private j.a.a<ProximityHeartbeatGenerator> cacheProvider;

    private j.a.a<EventRecorder> viewModelProvider;

    private h.a<ProximityAnalyticsProvider>
        presenterFactory;

    /**
     * The same ordering rule applies here: settingsProvider needs contextProvider, and
     * viewModelProvider needs the three providers above it.
     */
    private void initialize(final ProximityAnalyticsModule screenModule) {
      this.contextProvider = h.b.a.a(LoggerFactory.create(screenModule));
      this.settingsProvider =
          h.b.a.a(ContextFactory.create(screenModule, contextProvider));
      this.cacheProvider = h.b.a.a(ApiFactory.create(screenModule));

      this.viewModelProvider =
          h.b.a.a(
              ViewModelFactory.create(
                  screenModule,
                  apiServiceProvider,
                  settingsProvider,
                  cacheProvider));

      presenterFactory =
          ConfigMembersInjector.create(viewModelProvider);
    }

    @Override
    public void inject(ProximityAnalyticsProvider analytics_service) {
      presenterFactory.a(analytics_service);
    }

    private ScreenSubcomponent(ProximityAnalyticsModule screenModule) {

      h.b.c_2.a(screenModule);
      this.screenModule = screenModule;
      initialize(screenModule);
    }
  }

  public static final class Builder {
    private DatabaseModule appModule;

    private ProximityAnalyticsSinkFactory dataModule;

    public Builder setDataModule(ProximityAnalyticsSinkFactory dataModule) {
      h.b.c_2.a(dataModule);
      this.dataModule = dataModule;
      return this;
    }



    /**
     * appModule has no default and must be set first. A missing dataModule falls back to a new
     * ProximityAnalyticsSinkFactory.
     */
    public AnalyticsComponentFactory build() {
      if (appModule == null) {
        throw new IllegalStateException(DatabaseModule.class.getCanonicalName() + " must be set");
      }
      if (dataModule == null) {
        this.dataModule = new ProximityAnalyticsSinkFactory();
      }
      return new AppComponent(this);
    }

    public Builder setAppModule(DatabaseModule appModule) {
      h.b.c_2.a(appModule);
      this.appModule = appModule;
      return this;
    }

    private Builder() {}
  }
}
