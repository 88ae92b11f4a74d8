/*
 * Callback taking an action string, a payload object and a request code.
 */
package net.torlevia.tcc.util;

public interface ActionCallback {

    public void onAction(String action, Object data, int requestCode);
}
