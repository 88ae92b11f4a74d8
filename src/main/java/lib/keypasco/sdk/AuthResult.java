package lib.keypasco.sdk;

/**
 * Outcome of a device-session check (DrarezaAuthFragment), as MainActivity.onResult receives it.
 */
public enum AuthResult {
    SUCCESS, ERROR, PERMISSION_ERROR, NOT_ASSOCIATED, NOT_AUTHENTICATE, NOT_REQUIRED
}
