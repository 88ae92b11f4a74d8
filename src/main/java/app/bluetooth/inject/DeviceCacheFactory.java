package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a BeaconScanner built by StorageModule.providePacketScanner from a BeaconScanner.
 */
public final class DeviceCacheFactory implements Factory<BeaconScanner> {
  private final StorageModule module;

  private final Provider<BeaconScanner> bluetoothConfigProvider;

  public DeviceCacheFactory(StorageModule module,
      Provider<BeaconScanner> bluetoothConfigProvider) {
    this.module = module;
    this.bluetoothConfigProvider = bluetoothConfigProvider;
  }

  @Override
  public BeaconScanner get() {
    // The BeaconScanner provider is queried on every call. A null BeaconScanner throws
    // NullPointerException.
    return Preconditions.checkNotNull(module.providePacketScanner(bluetoothConfigProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BeaconScanner> create(StorageModule module,
      Provider<BeaconScanner> bluetoothConfigProvider) {
    return new DeviceCacheFactory(module, bluetoothConfigProvider);
  }
}
