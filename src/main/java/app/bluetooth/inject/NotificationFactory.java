/*
 * Dagger factory returning the Notification from NotificationHolder.getNotification. Each get()
 * asks the holder again, and a null Notification throws NullPointerException carrying the message
 * below.
 */
package app.bluetooth.inject;

import android.app.Notification;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NotificationFactory implements Factory<Notification> {
  private final NotificationHolder module;

  public NotificationFactory(NotificationHolder module) {
    this.module = module;
  }

  @Override
  public Notification get() {
    return Preconditions.checkNotNull(module.getNotification(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Notification> create(NotificationHolder module) {
    return new NotificationFactory(module);
  }
}
