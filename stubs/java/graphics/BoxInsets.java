// Stand-in for androidx.core's insets: four edges, turned into the platform's Insets.
package graphics;

import android.graphics.Insets;

public final class BoxInsets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public BoxInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Insets toPlatformInsets() {
        return Insets.of(left, top, right, bottom);
    }
}
