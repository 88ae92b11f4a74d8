package app.bluetooth.inject;

import app.bluetooth.scan.adapter.BluetoothConfig;
import app.bluetooth.scan.pipeline.PacketScanner;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a PacketScanner built by StorageModule.providePacketScanner from a BluetoothConfig.
 */
public final class DeviceCacheFactory implements Factory<PacketScanner> {
  private final StorageModule module;

  private final Provider<BluetoothConfig> bluetoothConfigProvider;

  public DeviceCacheFactory(StorageModule module,
      Provider<BluetoothConfig> bluetoothConfigProvider) {
    this.module = module;
    this.bluetoothConfigProvider = bluetoothConfigProvider;
  }

  @Override
  public PacketScanner get() {
    // The BluetoothConfig provider is queried on every call. A null PacketScanner throws
    // NullPointerException.
    return Preconditions.checkNotNull(module.providePacketScanner(bluetoothConfigProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PacketScanner> create(StorageModule module,
      Provider<BluetoothConfig> bluetoothConfigProvider) {
    return new DeviceCacheFactory(module, bluetoothConfigProvider);
  }
}
