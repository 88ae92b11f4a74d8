/*
 * Dagger factory that turns a Timer into a TimedFilterCache through
 * AppModule.provideTimedFilterCache, resolving the Timer on every get().
 */
package app.bluetooth.inject;

import g.b.h.d.tracking.TimedFilterCache;
import g.b.h.d.tracking.Timer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScanResultFactory implements Factory<TimedFilterCache> {
  private final AppModule module;

  /**
   * Supplies the Timer argument. PacketFactory is a Factory<Timer> that fits this slot.
   */
  private final Provider<Timer> packetSourceProvider;

  public ScanResultFactory(AppModule module, Provider<Timer> packetSourceProvider) {
    this.module = module;
    this.packetSourceProvider = packetSourceProvider;
  }

  @Override
  public TimedFilterCache get() {
    // A null cache throws NullPointerException with this message, so callers never receive null.
    return Preconditions.checkNotNull(module.provideTimedFilterCache(packetSourceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TimedFilterCache> create(AppModule module,
      Provider<Timer> packetSourceProvider) {
    return new ScanResultFactory(module, packetSourceProvider);
  }
}
