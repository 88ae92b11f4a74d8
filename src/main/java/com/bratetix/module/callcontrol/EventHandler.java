package com.bratetix.module.callcontrol;

/**
 * Define the interface for all event handlers
 * The CallActionHandler is used to map a call action
 * to one of the onXXX of the {@link com.bratetix.module.api.CallListener} interface
 *
 * The ConnectionStateHandler is used to map the result of an authentication operation
 * to one of the onXXX of the {@link com.bratetix.module.api.ServiceListener} interface
 */
public interface EventHandler {

  /**
   * Implementations cast who to the type they expect, so callers must pass the matching event
   * object.
   */
  void handle(Object who);

}
