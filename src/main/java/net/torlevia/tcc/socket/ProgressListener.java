/*
 * Callback that receives a progress amount as a percent value.
 */
package net.torlevia.tcc.socket;

public interface ProgressListener {
    public void onProgress(int percent);
}
