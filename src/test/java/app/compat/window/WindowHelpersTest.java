/*
 * Robolectric tests for the window compatibility helpers. They cover the light status and
 * navigation bar calls of each compat class, read back through the decor view's visibility bits,
 * the window flags and, on API 30, the controller's appearance. They also cover the insets builder
 * and copy helpers, the popup and button bar helpers, and the image reader factories. Each test
 * works on the window of one Robolectric activity.
 */
package app.compat.window;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Insets;
import android.media.ImageReader;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ButtonBarLayout;

import graphics.BoxInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WindowHelpersTest {
    private static final int LIGHT_STATUS = 8192;
    private static final int LIGHT_NAV = 16;
    private static final int STATUS_APPEARANCE = 8;
    private static final int NAV_APPEARANCE = 16;

    /**
     * JUnit builds a new instance for each test method, so every test starts from a fresh activity
     * and window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Window window = activity.getWindow();

    private int visibility() {
        return window.getDecorView().getSystemUiVisibility();
    }

    private int flags() {
        return window.getAttributes().flags;
    }

    @Test
    public void api23And26SetBitsAndWindowFlags() {
        int translucent = LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        int drawsBars = LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        // Starting from layout-stable visibility, both translucent flags set and no bar-background
        // drawing shows exactly what the API 26 class changes.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(drawsBars);
        window.addFlags(translucent);
        WindowCompatApi26 compat = new WindowCompatApi26(window);
        compat.setLightStatusBars(true);
        // Light status bars cleared FLAG_TRANSLUCENT_STATUS, added
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and kept the navigation flag. The light bit was ORed
        // onto the existing layout-stable visibility.
        assertEquals(LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | drawsBars, flags() & (translucent | drawsBars));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | LIGHT_STATUS, visibility());
        // Clearing the draw flag again shows that the navigation call sets that flag on its own
        // and also clears the translucent navigation flag.
        window.clearFlags(drawsBars);
        compat.setLightNavigationBars(true);
        assertEquals(drawsBars, flags() & (translucent | drawsBars));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | LIGHT_STATUS | LIGHT_NAV, visibility());
        // Turning a bar off removes only its visibility bit, and the window flags stay as they
        // were.
        int before = flags();
        compat.setLightStatusBars(false);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | LIGHT_NAV, visibility());
        compat.setLightNavigationBars(false);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, visibility());
        assertEquals(before, flags());
    }

    @Test
    public void api30SetsBitsAndAppearance() {
        // The API 30 class must update both the visibility bits and the insets controller's
        // appearance.
        WindowCompatApi30 compat = new WindowCompatApi30(window);
        int flags = flags();
        compat.setLightStatusBars(true);
        compat.setLightNavigationBars(true);
        assertEquals(LIGHT_STATUS | LIGHT_NAV, visibility());
        // With both bars light, the appearance holds both flags ORed together.
        assertEquals(STATUS_APPEARANCE | NAV_APPEARANCE, compat.insetsController.getSystemBarsAppearance());
        compat.setLightStatusBars(false);
        assertEquals(LIGHT_NAV, visibility());
        assertEquals(NAV_APPEARANCE, compat.insetsController.getSystemBarsAppearance());
        // Toggling the bars in opposite directions shows that each call touches only its own bit,
        // in both places.
        compat.setLightStatusBars(true);
        compat.setLightNavigationBars(false);
        assertEquals(LIGHT_STATUS, visibility());
        assertEquals(STATUS_APPEARANCE, compat.insetsController.getSystemBarsAppearance());
        // The API 30 class leaves the window flags alone.
        assertEquals(flags, flags());
    }

    @Test
    public void baseClassesLeaveBarsAlone() {
        int flags = flags();
        // Neither WindowCompatBase nor WindowCompatApi23 changes visibility or flags for these
        // calls; a fresh window's visibility is 0.
        new WindowCompatBase(window).setLightStatusBars(true);
        new WindowCompatApi23(window).setLightNavigationBars(true);
        assertEquals(0, visibility());
        assertEquals(flags, flags());
    }

    @Test
    public void insetsBuilderCarriesInsets() {
        InsetsBuilderImpl impl = new InsetsBuilderImpl();
        // BoxInsets takes left, top, right and bottom in the same order as Insets.of, so (1, 2, 3,
        // 4) must come back unchanged.
        impl.setStableInsets(new BoxInsets(1, 2, 3, 4));
        impl.setSystemWindowInsets(new BoxInsets(5, 6, 7, 8));
        WindowInsets built = impl.build().insets;
        assertEquals(Insets.of(1, 2, 3, 4), built.getStableInsets());
        assertEquals(Insets.of(5, 6, 7, 8), built.getSystemWindowInsets());

        // The copy keeps the stable insets of built, while createBottomInsets(48) replaces the
        // system window insets with 48 at the bottom and 0 on the other sides.
        WindowInsets.Builder builder = WindowCompatHelper.newInsetsBuilderFrom(built);
        WindowCompatHelper.setSystemWindowInsets(builder, WindowCompatHelper.createBottomInsets(48));
        WindowInsets copy = builder.build();
        assertEquals(Insets.of(1, 2, 3, 4), copy.getStableInsets());
        assertEquals(Insets.of(0, 0, 0, 48), copy.getSystemWindowInsets());
    }

    @Test
    public void popupAndButtonBarHelpers() {
        PopupWindow popup = new PopupWindow(activity);
        // After these calls the popup must not be touch-modal and must be clipped to the screen.
        WindowCompatHelper.setNotTouchModal(popup);
        WindowCompatHelper.setClippedToScreen(popup);
        assertFalse(popup.isTouchModal());
        assertTrue(popup.isClippedToScreen());

        // Views keep attribute data only while attribute debugging is on.
        boolean debug = ReflectionHelpers.getStaticField(View.class, "sDebugViewAttributes");
        // The old value is saved first and restored in finally, so later tests see the original
        // setting.
        ReflectionHelpers.setStaticField(View.class, "sDebugViewAttributes", true);
        try {
            int[] attrs = {android.R.attr.orientation};
            // Orientation is given as vertical, so saveStyleableAttributes has a source entry to
            // record for that attribute.
            AttributeSet set = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build();
            ButtonBarLayout layout = new ButtonBarLayout(activity, null);
            WindowCompatHelper.saveStyleableAttributes(layout, activity, attrs, set, activity.obtainStyledAttributes(set, attrs));
            assertTrue(layout.getAttributeSourceResourceMap().containsKey(android.R.attr.orientation));
        } finally {
            ReflectionHelpers.setStaticField(View.class, "sDebugViewAttributes", debug);
        }
    }

    @Test
    public void imageReadersUseTheirFormats() {
        // Each array lists width, height, format, max images and usage, as longs so the int
        // getters and the long usage fit one array. The private reader is expected to hold five
        // images and the RGBA reader three.
        ImageReader priv = WindowCompatHelper.createPrivateImageReader(640, 480);
        ImageReader rgba = WindowCompatHelper.createRgbaImageReader(320, 240);
        assertArrayEquals(new long[] {640, 480, 0x22, 5, 256},
                new long[] {priv.getWidth(), priv.getHeight(), priv.getImageFormat(), priv.getMaxImages(), priv.getUsage()});
        assertArrayEquals(new long[] {320, 240, 1, 3, 768},
                new long[] {rgba.getWidth(), rgba.getHeight(), rgba.getImageFormat(), rgba.getMaxImages(), rgba.getUsage()});
        // Closing frees the readers' image buffers.
        priv.close();
        rgba.close();
    }
}
