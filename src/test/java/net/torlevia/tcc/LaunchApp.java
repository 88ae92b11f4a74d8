/*
 * Starts the backend and device-socket servers and points three system properties at them. It then
 * launches an activity under Robolectric, either the one named by launch.activity or the
 * manifest's launcher. It polls the configuration provider for rows, prints the count and the
 * visible view tree, and draws the decor view into a PNG file. Both servers are stopped in the
 * finally block, even when the launch throws.
 */
package net.torlevia.tcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.torlevia.tcc.model.KeppelAppProviderContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.backend.BackendServer;
import stubs.devicesocket.DeviceSocketServer;

/**
 * The start command (README): launches the manifest's launcher activity (or -Dlaunch.activity=FQCN)
 * on Robolectric, with the backend and live-update stand-ins running and the app's settings
 * pointing at them and the host's part played by {@link AppHost}, prints the view tree and the
 * number of system configurations stored, and writes target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launch() throws Exception {
        BackendServer backend = BackendServer.start();
        DeviceSocketServer socket = DeviceSocketServer.start();
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
        System.setProperty("tcc.socket.url", socket.url());
        try {
            // The manifest is read even when launch.activity is set, because the default argument
            // is evaluated first. asSubclass throws ClassCastException if the named class is not
            // an Activity.
            Class<? extends Activity> launcher = Class.forName(System.getProperty("launch.activity", launcherActivity()))
                    .asSubclass(Activity.class);
            Activity activity = AppHost.start(launcher);
            // the sync that the start queued (the login screen's system configurations) runs
            int configs = 0;
            // Up to 100 rounds of idling and 50 ms sleeps, about 5 seconds, ending at the first
            // nonzero count; on timeout, configs is still 0 and 0 is printed.
            for (int i = 0; i < 100 && (configs = systemConfigurations(activity)) == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("System configurations stored: " + configs);
            View root = activity.getWindow().getDecorView();
            print(root, "");
            File png = new File("target/screenshots/launch.png");
            png.getParentFile().mkdirs();
            // The bitmap takes the decor view's laid-out size; createBitmap throws
            // IllegalArgumentException if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + launcher.getName() + " written to " + png.getAbsolutePath());
        } finally {
            socket.stop();
            backend.stop();
        }
    }

    private static int systemConfigurations(Activity activity) {
        // Counts the rows behind SYSTEM_CONFIG_URI; try-with-resources closes the cursor after
        // counting.
        try (Cursor configs = activity.getContentResolver().query(KeppelAppProviderContract.SYSTEM_CONFIG_URI, null, null, null, null)) {
            return configs.getCount();
        }
    }

    /**
     * Reads src/main/AndroidManifest.xml relative to the working directory and returns the first
     * activity, in document order, that has a LAUNCHER category. A relative name is prefixed with
     * the package, so ".MainActivity" in package "a.b" becomes "a.b.MainActivity".
     * getAttribute("android:name") matches because the default DocumentBuilderFactory is not
     * namespace-aware.
     */
    private static String launcherActivity() throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        String pkg = manifest.getAttribute("package");
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    return name.startsWith(".") ? pkg + name : name;
                }
            }
        }
        throw new IllegalStateException("The manifest has no launcher activity");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Prints one line per view, indented two spaces per level, for example: TextView #title
        // "Hello".
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws Resources.NotFoundException for an id with no resource
            // entry; the raw number is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
