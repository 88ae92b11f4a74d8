/*
 * Dagger factory handing out the Timer from AppModule.provideTimer, calling the module on every
 * get(). ScanResultFactory takes a Timer provider of this type, and a null Timer throws
 * NullPointerException.
 */
package app.bluetooth.inject;

import g.b.h.d.tracking.Timer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PacketFactory implements Factory<Timer> {
  private final AppModule module;

  public PacketFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Timer get() {
    return Preconditions.checkNotNull(module.provideTimer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Timer> create(AppModule module) {
    return new PacketFactory(module);
  }
}
