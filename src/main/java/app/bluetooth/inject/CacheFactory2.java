/*
 * Dagger factory exposing StorageModule.provideAntennaBiasCorrection as a
 * Factory<AntennaBiasCorrection>. It takes no dependencies, calls the module on every get(), and
 * turns a null result into NullPointerException.
 */
package app.bluetooth.inject;

import app.antenna.calibration.AntennaBiasCorrection;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CacheFactory2 implements Factory<AntennaBiasCorrection> {
  private final StorageModule module;

  public CacheFactory2(StorageModule module) {
    this.module = module;
  }

  @Override
  public AntennaBiasCorrection get() {
    return Preconditions.checkNotNull(module.provideAntennaBiasCorrection(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AntennaBiasCorrection> create(StorageModule module) {
    return new CacheFactory2(module);
  }
}
