package net.torlevia.tcc.nokemobilelibrary;

/**
 * Stand-in for the NOKE padlock library's configuration (the library is served by no registry).
 * The app puts its mobile key here before binding NokeDeviceManagerService.
 */
public final class NokeConfig {

    /** The mobile API key the app was given for the padlocks. */
    public static String key;

    private NokeConfig() {
    }
}
