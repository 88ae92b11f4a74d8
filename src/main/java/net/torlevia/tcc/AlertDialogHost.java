package net.torlevia.tcc;

/**
 * Dialog and navigation hooks offered by the host activity. The bicycle rack screen shows
 * single-button alerts, passing null for the negative label and for both runnables, with
 * cancelable set to false.
 */
public interface AlertDialogHost {

	/**
     * Initializes a new alert dialog
     * @param title Dialog title
     * @param message Dialog message
     * @param cancelable Dialog is cancelable
     * @param positiveLabel Positive button text
     * @param negativeLabel Negative button text
     * @param positiveRunnable Runnable to execute when positive button is pressed
     * @param negativeRunnable Runnable to execute when negative button is pressed
     */
    public void showAlertDialog(String title, 
    		String message,
    		boolean cancelable,
    		String positiveLabel, 
    		String negativeLabel,
    		Runnable positiveRunnable,
    		Runnable negativeRunnable);
    
    /**
     * Show dialog with all 3 options (Positive, Negative and neutral)
     * @param title Dialog title
     * @param message Dialog message
     * @param cancelable Dialog is cancelable
     * @param positiveLabel Positive button text
     * @param negativeLabel Negative button text
     * @param neutralLabel neutral button text
     * @param positiveRunnable Runnable to execute when positive button is pressed
     * @param negativeRunnable Runnable to execute when negative button is pressed
     * @param neutralRunnable Runnable to execute when neutral button is pressed
     */
    public void showConfirmDialog(String title, 
    		String message, 
    		boolean cancelable,
    		String positiveLabel, 
    		String negativeLabel,
    		String neutralLabel,
    		Runnable positiveRunnable, 
    		Runnable negativeRunnable,
    		Runnable neutralRunnable);	
	
	/**
	 * Sets the currently selected navigation item.
	 *
	 * @param intAction The navigation constant of the selected item
	 */
	public void setNavigationItem(int intAction);
}
