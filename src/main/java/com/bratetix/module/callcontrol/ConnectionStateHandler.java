/*
 * Turns the outcome of a connection attempt into a ServiceListener callback that runs on a newly
 * started thread. handle casts the event to VipSystemManager.ConnectResult. A successful
 * connection calls onConnected, while a connection error and an authentication error both call
 * onServiceError with different ServiceError values. Other results do nothing.
 */
package com.bratetix.module.callcontrol;

import com.bratetix.module.api.ServiceError;
import com.bratetix.module.api.ServiceListener;
import com.bratetix.module.vip.VipSystemManager;

/**
 * Maps the result of an authentication process to one of the  onXXX of the
 * {@link ServiceListener} interface
 */
public class ConnectionStateHandler implements EventHandler {

  private ServiceListener listener;

  public ConnectionStateHandler(ServiceListener listener) {
    this.listener = listener;
  }

  @Override
  public void handle(Object who) {
    final VipSystemManager.ConnectResult result = (VipSystemManager.ConnectResult) who;
    switch (result) {
      case VIP_CONNECTED:
        // Each callback runs on its own new thread, so handle returns at once and callbacks from
        // successive results may arrive in any order.
        new Thread(
          new Runnable() {
            @Override
            public void run() {
              // The null check runs inside the thread, so a null listener just lets that thread
              // end.
              if (listener != null) {
                listener.onConnected();
              }
            }
          }
        ).start();
        break;
      case ERROR:
        new Thread(
          new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onServiceError(ServiceError.CONNECTION_ERROR);
              }
            }
          }
        ).start();
        break;
      case AUTH_ERROR:
        new Thread(
          new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onServiceError(ServiceError.ACTIVATION_CODE_ERROR);
              }
            }
          }
        ).start();
        break;
      default:
        break;
    }
  }
}
