package net.torlevia.tcc.nokemobilelibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the NOKE padlock library's bound service and, behind it, the padlocks themselves
 * (devices; the library is served by no registry). Padlocks "in range" are the ones placed with
 * placeLock(mac, lockKey). startScan reports each added lock that is in range as discovered
 * (status 2); connect opens a session (onLockConnecting, then onLockConnected with a new session
 * id); applyUnlockResult on the lock opens it when the command matches the lock's key and that
 * session (onLockUnlocked), else reports error 261. All callbacks run on the main thread.
 */
public class NokeDeviceManagerService extends Service {

    private static final Map<String, String> LOCKS_IN_RANGE = new ConcurrentHashMap<>();

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NokeLock> locks = new ArrayList<>();
    private NokeCallback callback;
    private int scanTimeout = 10000;
    private boolean scanning;

    /** Places a padlock with that MAC address and key within reach of the phone. */
    public static void placeLock(String macAddress, String lockKey) {
        LOCKS_IN_RANGE.put(macAddress.toUpperCase(), lockKey);
    }

    /** Takes the padlock out of reach again. */
    public static void removeLock(String macAddress) {
        LOCKS_IN_RANGE.remove(macAddress.toUpperCase());
    }

    public class LocalBinder extends Binder {
        public NokeDeviceManagerService getService(int mode) {
            return NokeDeviceManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        return true;
    }

    public void setCallback(NokeCallback callback) {
        this.callback = callback;
    }

    public void resetLocks() {
        locks.clear();
    }

    public void addLock(NokeLock lock) {
        lock.service = this;
        locks.add(lock);
    }

    public void setScanTimeout(int timeoutMillis) {
        this.scanTimeout = timeoutMillis;
    }

    public void startScan() {
        scanning = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!scanning) {
                    return;
                }
                for (NokeLock lock : new ArrayList<>(locks)) {
                    if (LOCKS_IN_RANGE.containsKey(lock.getMacAddress().toUpperCase()) && !lock.connected) {
                        lock.setStatus(NokeLock.STATUS_READY);
                        if (callback != null) {
                            callback.onLockDiscovered(lock);
                        }
                    }
                }
            }
        });
        // The scan ends by itself after the timeout; locks not found by then stay unseen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanning = false;
            }
        }, scanTimeout);
    }

    public void connect(final NokeLock lock) {
        if (lock.connecting || lock.connected) {
            return;
        }
        lock.connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onLockConnecting(lock);
                }
                if (!LOCKS_IN_RANGE.containsKey(lock.getMacAddress().toUpperCase())) {
                    lock.connecting = false;
                    if (callback != null) {
                        callback.onLockDisconnected(lock);
                    }
                    return;
                }
                lock.newSession();
                lock.connecting = false;
                lock.connected = true;
                if (callback != null) {
                    callback.onLockConnected(lock);
                }
            }
        });
    }

    /** Stops scanning; locks found so far are not reported again until the next startScan. */
    public void refresh() {
        scanning = false;
    }

    void sendCommand(final NokeLock lock, final String command) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String lockKey = LOCKS_IN_RANGE.get(lock.getMacAddress().toUpperCase());
                if (!lock.connected || lockKey == null || lock.getSessionId() == null) {
                    if (callback != null) {
                        callback.onLockDisconnected(lock);
                    }
                } else if (NokeLock.unlockCommand(lockKey, lock.getSessionId()).equalsIgnoreCase(String.valueOf(command))) {
                    lock.connected = false;
                    if (callback != null) {
                        callback.onLockUnlocked(lock);
                    }
                } else if (callback != null) {
                    callback.onError(lock, NokeLock.ERROR_INVALID_COMMAND, "Invalid unlock command");
                }
            }
        });
    }
}
