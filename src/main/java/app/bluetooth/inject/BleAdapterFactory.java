/*
 * Dagger factory that hands out the TelemetryMerger from AppModule.provideTelemetryMerger, asking
 * the module again on every get() and turning a null result into NullPointerException.
 */
package app.bluetooth.inject;

import g.b.h.d.telemetry.TelemetryMerger;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BleAdapterFactory implements Factory<TelemetryMerger> {
  private final AppModule module;

  public BleAdapterFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public TelemetryMerger get() {
    return Preconditions.checkNotNull(module.provideTelemetryMerger(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TelemetryMerger> create(AppModule module) {
    return new BleAdapterFactory(module);
  }
}
