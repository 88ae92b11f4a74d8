/*
 * Translates call commands into CallListener callbacks. handle casts the untyped event to
 * CallCommand and switches on its action field. It calls exactly one listener method for each
 * action it lists and nothing for the rest. The nine release actions all go to onCallReleased,
 * each passing the CallReleaseReason of the same name, and two actions also forward a field of the
 * command. The listener is fixed at construction and may be null, in which case every event is
 * dropped.
 */
package com.bratetix.module.callcontrol;

import com.bratetix.module.call2.CallCommand;
import com.bratetix.module.api.CallListener;
import com.bratetix.module.api.CallReleaseReason;

/**
 * Maps actions issued by a Call to one of the onXXX of the
 * {@link com.bratetix.module.api.CallListener} interface
 */
public class CallActionHandler implements EventHandler {

  /**
   * Set only by the constructor; a null value turns handle into a no-op.
   */
  private CallListener callActions;

  public CallActionHandler(CallListener callActionsListener) {
    callActions = callActionsListener;
  }

  @Override
  public void handle(Object who) {
    // This check runs before the cast, so with no listener even an object that is not a
    // CallCommand returns quietly instead of throwing.
    if (callActions == null) {
      return;
    }

    // Throws ClassCastException when the event is not a CallCommand; a null event passes the cast
    // and then fails with NullPointerException when its action is read.
    CallCommand action = (CallCommand) who;

    switch (action.action) {

      case CALL_PAUSE:
        callActions.onCallFailed();
        break;
      case CALL_RESUME:
        callActions.onRegistered();
        break;
      case CALL_END:
        callActions.onCallDeclined();
        break;
      case CALL_CAPAB_AUDIO:
        callActions.onCallReset();
        break;
      case CALL_CAPAB_VIDEO:
        callActions.onCallUnmuted();
        break;
      case CALL_CAPAB_ROLE_TYPE:
        // Passes the command's source field on to the listener.
        callActions.onPushReceived(action.source);
        break;
      case CALL_CAPAB_DOOR:
        callActions.onCallMuted();
        break;
      case CALL_ACTION_OPENDOOR:
        callActions.onCallStarted();
        break;
      case CALL_ACTION_START_REC:
        callActions.onCallEnded();
        break;
      case CALL_ACTION_STOP_REC:
        // Passes the command's text field on to the listener.
        callActions.onMessageReceived(action.text);
        break;
      case CALL_ACTION_TOGGLE_MUTE:
        callActions.onIncomingCall();
        break;
      case CALL_ACTION_REQUEST_VIDEO:
        callActions.onCallHeld();
        break;
      case CALL_FIRST_FRAME_EVENT:
        callActions.onCallRinging();
        break;
      case CALL_ACTION_P1:
        callActions.onCallResumed();
        break;
      case CALL_ACTION_P2:
        callActions.onUnregistered();
        break;

      // The release actions share one callback and differ only in the reason passed, so a new
      // release reason needs its own case here.
      case CALL_ACTION_RELEASE_BY_USER:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_BY_USER);
        break;
      case CALL_ACTION_RELEASE_NORMAL:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_NORMAL);
        break;
      case CALL_ACTION_RELEASE_DEVICE_NOT_FOUND:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_DEVICE_NOT_FOUND);
        break;
      case CALL_ACTION_RELEASE_DIVERTED:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_DIVERTED);
        break;
      case CALL_ACTION_RELEASE_ERROR:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_ERROR);
        break;
      case CALL_ACTION_RELEASE_NOT_SELECTED:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_NOT_SELECTED);
        break;

      case CALL_ACTION_RELEASE_REJECTED:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_REJECTED);
        break;
      case CALL_ACTION_RELEASE_SYSTEM_BUSY:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_SYSTEM_BUSY);
        break;
      case CALL_ACTION_RELEASE_TIMEOUT:
        callActions.onCallReleased(CallReleaseReason.CALL_RELEASE_TIMEOUT);
        break;
      case CALL_ACTION_TOGGLE_ANSWER:
        callActions.onCallConnected();
        break;
      // Any action not listed above is ignored and the listener is not told.
      default:
        break;
    }
  }
}
