/*
 * Builds an Estimote proximity observer from the given credentials and, on each update it
 * delivers, turns the reported set of e_2 devices into the matching DeviceInfo entries, matched by
 * beacon id, and hands that list to the adapter. start() creates the observer, registers the
 * update callback on the zone and begins observing. The handle it stores is what stop() later
 * uses, so stop() must only follow a start().
 */
package net.torlevia.tcc.beacon;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.estimote.proximity_sdk.api.ProximityObserver;
import com.estimote.proximity_sdk.api.ProximityObserverBuilder;
import com.estimote.proximity_sdk.api.d_2;
import com.estimote.proximity_sdk.api.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.util.EstimodeBeaconAdapter;

public class ProximityController {

    private Context context;
    private LinearLayout container;
    private EstimodeBeaconAdapter callback;
    /**
     * Kept by reference, so each update matches against whatever the caller's list holds at that
     * moment.
     */
    private List<DeviceInfo> devices;
    private ProximityObserver.Handler subscription;
    private com.estimote.proximity_sdk.api.a credentials;

    public ProximityController(LinearLayout container,
                               Context context,
                               EstimodeBeaconAdapter callback,
                               com.estimote.proximity_sdk.api.a credentials,
                               List<DeviceInfo> devices) {
        // Only the application context is kept, so the observer does not keep the caller's context
        // (such as an Activity) reachable.
        this.context = context.getApplicationContext();
        this.container = container;
        this.callback = callback;
        this.credentials = credentials;
        this.devices = devices;
    }

    public void start() {
        ProximityObserver proximityObserver =
                new ProximityObserverBuilder(context, credentials)
                        .onError(new Function1<Throwable, Unit>() {
                            @Override
                            public Unit invoke(Throwable throwable) {
                                Log.e("app", "proximity observer error: " + throwable);
                                // A Kotlin Function1 returning Unit accepts null from Java. Errors
                                // are only logged and observing is not restarted here.
                                return null;
                            }
                        })
                        .withLowLatencyPowerMode()
                        .build();

        // The update callback is registered on this object before zone.a() is passed to
        // startObserving, so it is in place before observing begins.
        d_2.a zone = new d_2()
                .a("tcc-ios-8ga")
                .a();

        zone.b(new Function1<Set<? extends e_2>, Unit>() {
            @Override
            public Unit invoke(Set<? extends e_2> proximityDevices) {
                List<DeviceInfo> devButtons = new ArrayList<DeviceInfo>();
                // The container is hidden on every update, whether or not any device matches.
                container.setVisibility(View.GONE);
                // Collect the known devices whose beacon id matches a device seen in the zone
                for(e_2 dev : proximityDevices) {
                    String title = (String) dev.b().get("tcc/title");
                    boolean found = false;
                    dev.a();
                    // The inner loop stops at the first match, so each seen device adds at most
                    // one DeviceInfo. For example, with devices [A(id x), B(id x)] and x seen,
                    // only A is added.
                    for(int i=0; i<devices.size(); i++) {
                        DeviceInfo deviceInfo = devices.get(i);
                        if (deviceInfo.getBeaconId().equals(dev.a())) {
                            devButtons.add(deviceInfo);
                            found = true;
                        }
                        if (found)
                            break;
                    }
                }
                // Each update replaces the adapter's list with a fresh one, so devices no longer
                // seen drop out, and the adapter is then told to redraw.
                callback.setDevices(devButtons);
                callback.notifyDataSetChanged();
                return null;
            }
        });

        // The handle is kept so that stop() can end this observation.
        subscription = proximityObserver.startObserving(zone.a());
    }

    public void stop() {
        // This needs a prior start(). After stop() the field is null, so a second stop() without
        // another start() has nothing to call.
        subscription.stop();
        subscription = null;
    }
}
