/*
 * Media kind of a stream, audio or video.
 */
package app.gateway.types;

public enum MediaType {
    GM_AUDIO,
    GM_VIDEO
}
