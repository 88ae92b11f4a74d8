/*
 * Full-screen dialog that scans for nearby beacons matching a given device list and shows them for
 * the user to act on. Once the Estimote requirements wizard succeeds, it creates a
 * ProximityController that receives the adapter and the loading view. A TimeoutHandler shows an
 * error hint and a retry action 10 seconds after the dialog opens and again after each retry. A
 * retry stops the scanner, waits one second and starts a new one, and dismiss stops scanning and
 * clears every pending handler message. The context must be the MainActivity, because the code
 * casts it to both Activity and MainActivity.
 */
package net.torlevia.tcc.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement;
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.torlevia.tcc.MainActivity;
import net.torlevia.tcc.R;
import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.beacon.ProximityController;
import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.util.EstimodeBeaconAdapter;
import net.torlevia.tcc.util.OnItemActionListener;

public class NearbyAccessDialog extends Dialog
{
    /**
     * Kept because startScan casts it to MainActivity to reach the application's proximityApi.
     */
    private Context context;
    private RecyclerView recyclerView;
    private EstimodeBeaconAdapter adapter;
    private LinearLayout loadingLayout;
    private TextView errorHint;
    private TextView errorAction;
    private ImageView closeButton;
    private ProximityController proximityController;
    /**
     * Passed unchanged to each new ProximityController.
     */
    private List<DeviceInfo> devices;
    /**
     * Created while the dialog is constructed, so the Handler binds to the Looper of the
     * constructing thread; its messages touch views.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

    public NearbyAccessDialog(Context context, List<DeviceInfo> devices, final OnItemActionListener listener)
    {
        super(context);

        this.devices = devices;
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_access_door_locklist);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout layout = findViewById(R.id.mainLayout);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        loadingLayout = findViewById(R.id.loadingLayout);
        recyclerView = findViewById(R.id.rvAccessNearYouList);
        errorHint = findViewById(R.id.tvErrorHint);
        errorAction = findViewById(R.id.tvErrorAction);
        closeButton = findViewById(R.id.imgClose);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));

        // If Bluetooth is off, it is switched on directly before any scan starts.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        errorAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action stays disabled during the one-second gap, so repeated taps cannot
                // queue several restarts.
                errorAction.setEnabled(false);
                // The old controller is stopped and dropped before the delay. The runnable then
                // builds a new one and re-arms the 10-second timeout, so the hint reappears 10 s
                // after each retry unless the dialog is dismissed first.
                stopScan();
                errorHint.setVisibility(View.GONE);
                errorAction.setVisibility(View.GONE);
                // Posted through timeoutHandler, so the removeCallbacksAndMessages call in dismiss
                // also cancels a retry that is still waiting.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorAction.setEnabled(true);
                        startScan();
                        timeoutHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                    }
                }, 1000);

            }
        });

        // Starts with a null item list; the same adapter is later handed to each
        // ProximityController.
        adapter = new EstimodeBeaconAdapter(this, null, listener);
        recyclerView.setAdapter(adapter);

        // Scanning starts only in the success callback. If requirements are missing or the check
        // fails, the user gets a toast and no scan runs, but the timeout below still shows the
        // retry action. A retry calls startScan directly without running the wizard again.
        RequirementsWizardFactory.createEstimoteRequirementsWizard()
                .fulfillRequirements((Activity) context, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Log.d("app", "requirements fulfilled");
                        startScan();
                        return null;
                    }
                }, new Function1<List<? extends Requirement>, Unit>() {
                    @Override
                    public Unit invoke(List<? extends Requirement> requirements) {
                        Log.e("app", "requirements missing: " + requirements);
                        Toast.makeText(context, "requirements missing: " + requirements, Toast.LENGTH_LONG).show();
                        return null;
                    }
                }, new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable throwable) {
                        Log.e("app", "requirements error: " + throwable);
                        Toast.makeText(context, "requirements error: " + throwable, Toast.LENGTH_LONG).show();
                        return null;
                    }
                });

        // Armed whatever the scan outcome; in this class only dismiss cancels it.
        timeoutHandler.sendEmptyMessageDelayed(1, 10 * 1000);

        show();

    }

    /**
     * Each call builds a new controller. The previous one must be stopped first, as the retry path
     * does, or stopScan can no longer reach it.
     */
    private void startScan() {
        TccApplication app = (TccApplication)
                ((MainActivity) context).getApplication();
        proximityController = new ProximityController(loadingLayout,
                getContext(), adapter, app.proximityApi, devices);
        proximityController.start();
    }

    private void stopScan() {
        if (proximityController != null) {
            proximityController.stop();
            proximityController = null;
        }
    }

    @Override
    public void dismiss() {
        stopScan();
        // Passing null removes every pending message and runnable on this handler, covering both
        // the timeout and a queued retry.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed dialog
     * alive. If the dialog has been collected, the message is dropped; only what == 1 is acted on.
     */
    static class TimeoutHandler extends Handler {
        private final WeakReference<NearbyAccessDialog> dialogRef;

        TimeoutHandler(NearbyAccessDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            NearbyAccessDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            } else if (msg.what == 1) {
                dialog.errorHint.setVisibility(View.VISIBLE);
                dialog.errorAction.setVisibility(View.VISIBLE);
            }
        }
    }

}
