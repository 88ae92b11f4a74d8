package app.security.device;

/**
 * Outcome of the device association dialog, as SecurityActivity.onResult receives it.
 */
public enum ResultType {
    SUCCESS, USER_CANCELLED, CALL_FOR_ASSISTENT
}
