// Stand-in for androidx's popup window: a plain PopupWindow.
package support;

import android.content.Context;
import android.widget.PopupWindow;

public class AppPopupWindow extends PopupWindow {
    public AppPopupWindow(Context context) {
        super(context);
    }
}
