/*
 * Dagger factory building a ForegroundServiceStarter from a Context and a Notification through
 * NotificationHolder.createForegroundService. NotificationFactory also draws on the
 * NotificationHolder type, and ContextFactory supplies the Context type.
 */
package app.bluetooth.inject;

import android.app.Notification;
import android.content.Context;
import com.estimote.scanning_plugin.packet_provider.service.ForegroundServiceStarter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScanServiceFactory implements Factory<ForegroundServiceStarter> {
  private final NotificationHolder module;

  private final Provider<Context> contextProvider;

  private final Provider<Notification> notificationProvider;

  public ScanServiceFactory(NotificationHolder module, Provider<Context> contextProvider,
      Provider<Notification> notificationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.notificationProvider = notificationProvider;
  }

  @Override
  public ForegroundServiceStarter get() {
    // Context is resolved before Notification on every call because arguments are evaluated left
    // to right. A null starter throws NullPointerException.
    return Preconditions.checkNotNull(module.createForegroundService(contextProvider.get(), notificationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ForegroundServiceStarter> create(NotificationHolder module,
      Provider<Context> contextProvider, Provider<Notification> notificationProvider) {
    return new ScanServiceFactory(module, contextProvider, notificationProvider);
  }
}
