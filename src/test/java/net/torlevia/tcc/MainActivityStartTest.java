/*
 * Starts MainActivity with nothing stored and checks that the container shows LoginFragment with
 * its username, password and login views visible.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void freshInstallShowsTheLoginForm() {
        MainActivity activity = AppHost.start(MainActivity.class);
        // Idling runs the fragment transactions the start queued.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The message is the shown fragment's string, or "null", so a failure says what was there
        // instead.
        assertTrue(String.valueOf(shown), shown instanceof LoginFragment);
        View form = shown.getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.etUsername).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.etPassword).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnLogin).getVisibility());
    }
}
