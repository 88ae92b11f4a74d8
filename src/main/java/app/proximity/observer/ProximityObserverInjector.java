/*
 * Sets ProximityObserverFactory's proximityObserver field only through the static
 * injectProximityObserver, because the injectMembers override always throws
 * UnsupportedOperationException.
 */
package app.proximity.observer;

import com.estimote.proximity_sdk.api.ProximityObserver;
import dagger.MembersInjector;

public final class ProximityObserverInjector implements MembersInjector<ProximityObserverFactory> {

    @Override
    public void injectMembers(ProximityObserverFactory instance) {
        throw new UnsupportedOperationException();
    }

    public static void injectProximityObserver(ProximityObserverFactory instance, ProximityObserver proximityObserver) {
        // Writes the field directly, with no null check.
        instance.proximityObserver = proximityObserver;
    }
}
