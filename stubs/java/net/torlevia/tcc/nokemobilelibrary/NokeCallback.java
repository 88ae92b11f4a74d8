package net.torlevia.tcc.nokemobilelibrary;

/**
 * Stand-in for the NOKE padlock library's event callback (the library is served by no registry).
 * NokeDeviceManagerService calls these on the main thread.
 */
public abstract class NokeCallback {

    public abstract void onLockConnecting(NokeLock lock);

    public abstract void onLockConnected(NokeLock lock);

    public abstract void onLockShutdown(NokeLock lock, Boolean locked, Boolean timeout);

    public abstract void onLockUnlocked(NokeLock lock);

    public abstract void onError(NokeLock lock, int errorCode, String message);

    public abstract void onLockSyncing(NokeLock lock);

    public abstract void onLockDisconnected(NokeLock lock);

    public abstract void onLockDiscovered(NokeLock lock);

    public abstract void onProgressChanged(int progress);

    public abstract void onDataUploaded(int isDataUploaded, String message);
}
