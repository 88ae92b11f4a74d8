package net.torlevia.tcc;

import android.view.View;

import net.torlevia.tcc.socket.PendingRequest;

/**
 * Contract for the host activity. Fragments cast their activity to it on attach and drive the
 * header, title, back button and navigation through it.
 */
public interface FragmentCallback extends AlertDialogHost{
    void showMessage(String title, String message);
    void setHeaderImage(int imageId);
    void setTitle(String title);
    boolean isLoggedIn();
    void showPopup(String msg, View btn);
    void showToast(String msg);
    void setBackVisible(boolean backVisible);
    void addPendingRequest(PendingRequest pendingRequest);
    void removePendingRequest(PendingRequest pendingRequest);
    void setToolbarVisible(boolean visible, boolean all);
    void setNavigationVisible(boolean navigationVisible);
    void logEvent(String category, String action, String label);
    void popBackStack();
    void logout();
    void scrollToView(View view);

}
