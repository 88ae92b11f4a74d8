/*
 * Supplies the heartbeat generator to the graph by calling the screen module. It caches nothing,
 * so each get() asks the module again.
 */
package app.analytics.di;

import app.analytics.storage.ProximityHeartbeatGenerator;

public final class ApiFactory implements dagger.internal.Factory<ProximityHeartbeatGenerator> {
  private final ProximityAnalyticsModule screenModule;

  public ApiFactory(ProximityAnalyticsModule screenModule) {
    this.screenModule = screenModule;
  }

  @Override
  public ProximityHeartbeatGenerator get() {
    ProximityHeartbeatGenerator provider = screenModule.createHeartbeatScheduler();
    // checkNotNull throws a NullPointerException with this message if the module returns null.
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<ProximityHeartbeatGenerator> create(
      ProximityAnalyticsModule screenModule) {
    return new ApiFactory(screenModule);
  }
}
