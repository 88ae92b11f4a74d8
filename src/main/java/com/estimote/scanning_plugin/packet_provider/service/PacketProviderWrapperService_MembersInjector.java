/*
 * Fills the two lateinit fields of PacketProviderWrapperService from Dagger providers. The
 * constructor, or create(), stores the providers. injectMembers calls get() on each provider and
 * passes the result to the service's matching setter.
 */
package com.estimote.scanning_plugin.packet_provider.service;

import dagger.MembersInjector;
import estimote.packet.ScanResultSources;
import javax.inject.Provider;

public final class PacketProviderWrapperService_MembersInjector implements MembersInjector<PacketProviderWrapperService> {
  private final Provider<ForegroundServiceStarter> foregroundServiceStarterProvider;

  private final Provider<ScanResultSources> packetProvider;

  public PacketProviderWrapperService_MembersInjector(Provider<ForegroundServiceStarter> foregroundServiceStarterProvider,
      Provider<ScanResultSources> packetProvider) {
    this.foregroundServiceStarterProvider = foregroundServiceStarterProvider;
    this.packetProvider = packetProvider;
  }

  public static MembersInjector<PacketProviderWrapperService> create(Provider<ForegroundServiceStarter> foregroundServiceStarterProvider,
      Provider<ScanResultSources> packetProvider) {
    return new PacketProviderWrapperService_MembersInjector(foregroundServiceStarterProvider, packetProvider);
  }

  /**
   * The service's onCreate uses both fields, so they must be set before it reaches them; reading
   * an unset lateinit field throws UninitializedPropertyAccessException.
   */
  @Override
  public void injectMembers(PacketProviderWrapperService instance) {
    instance.setForegroundServiceStarter(foregroundServiceStarterProvider.get());
    instance.setPacketProvider(packetProvider.get());
  }
}
