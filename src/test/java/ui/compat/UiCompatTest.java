/*
 * Checks under Robolectric, on an xhdpi screen, that UiCompat's font-variation and auto-size
 * helpers leave a TextView reporting exactly the settings given.
 */
package ui.compat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UiCompatTest {
    private final TextView view = new TextView(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void appliesFontVariation() {
        UiCompat.applyFontVariation(view, "'wght' 700");
        assertEquals("'wght' 700", view.getFontVariationSettings());
    }

    @Test
    public void appliesAutoSizeInPixels() {
        UiCompat.applyAutoSizePresets(view, new int[] {30, 10, 20});
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, view.getAutoSizeTextType());
        // Sizes are expected back in ascending order, so the unordered input 30, 10, 20 must read
        // back as 10, 20, 30.
        assertArrayEquals(new int[] {10, 20, 30}, view.getAutoSizeTextAvailableSizes());

        // xhdpi means a density of 2, and these getters report pixels, so values taken as dp would
        // read back as 24, 80 and 8; expecting 12, 40 and 4 pins them as pixels.
        UiCompat.applyAutoSizeUniform(view, 12, 40, 4);
        assertArrayEquals(new int[] {12, 40, 4},
                new int[] {view.getAutoSizeMinTextSize(), view.getAutoSizeMaxTextSize(), view.getAutoSizeStepGranularity()});
    }
}
