/*
 * Checks that resources the UI relies on stay consistent. Paired label and icon arrays must have
 * equal lengths, every AppFont path must load as a typeface, and every string resource that is an
 * asset HTML URL must point at a bundled file.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import java.io.InputStream;
import java.lang.reflect.Field;

import net.torlevia.tcc.util.AppFont;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // HomeFragment and LightFragment read each label or colour array together with its icon array
    // by position.
    @Test
    public void labelAndIconArraysAreIndexAligned() {
        Resources res = context.getResources();
        assertEquals(res.getStringArray(R.array.my_corals).length, length(R.array.my_corals_icons));
        assertEquals(res.getStringArray(R.array.my_corals_full_labels).length, length(R.array.my_corals_full_icons));
        assertEquals(res.getStringArray(R.array.smart_control_labels).length, length(R.array.smart_control_icons));
        assertEquals(length(R.array.hue_colors), length(R.array.hue_colors_icons));
    }

    // MyTextView and MyEditText load these fonts by path.
    @Test
    public void everyAppFontLoadsFromTheAssets() {
        for (AppFont font : AppFont.values()) {
            assertNotNull(font.getPath(), Typeface.createFromAsset(context.getAssets(), font.getPath()));
        }
    }

    // The help, FAQ and portal URLs open bundled pages.
    @Test
    public void everyAssetUrlStringNamesABundledPage() throws Exception {
        String prefix = "file:///android_asset/";
        // Each public static field of R.string holds a resource id, which getInt(null) reads
        // because the fields are static.
        for (Field field : R.string.class.getFields()) {
            String value = context.getString(field.getInt(null));
            if (value.startsWith(prefix) && value.matches(".*\\.html([?#].*)?")) {
                String path = value.substring(prefix.length()).replaceFirst("[?#].*$", "");
                // AssetManager.open throws when the file is missing, which fails the test.
                try (InputStream in = context.getAssets().open(path)) {
                    assertNotNull(field.getName(), in);
                }
            }
        }
    }

    private int length(int arrayId) {
        // A TypedArray can count an array of any item type, including icon references. It is
        // recycled as soon as its length is read.
        TypedArray array = context.getResources().obtainTypedArray(arrayId);
        int length = array.length();
        array.recycle();
        return length;
    }
}
