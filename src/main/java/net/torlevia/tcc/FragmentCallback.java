/*
 * Contract that a hosting activity implements so fragments can set the shared header, title, back
 * button, navigation and bottom sheet, log events, manage pending-request subscriptions and
 * navigate. Fragments cast their activity to it in onAttach.
 */
package net.torlevia.tcc;

import android.view.View;

import net.torlevia.tcc.socket.PendingRequest;

public interface FragmentCallback extends AlertDialogHost{
    void setHeaderImage(int imageId);
    void setTitle(String title);
    void setBackVisible(boolean backVisible);
    void subscribe(PendingRequest pendingRequest);
    void unsubscribe(PendingRequest pendingRequest);
    void setBottomSheetVisible(boolean visible, boolean gravityTop);
    void showBottomSheetContent(String title, View view);
    void setNavigationVisible(boolean navigationVisible);
    void logEvent(String category, String action, String label);
    void goBack();
    void openHelp(String title, String url);
    void openSmartLives(String url);
    boolean isTenant();
    void logout();
    void scrollToView(View view);

}
