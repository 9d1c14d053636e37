/* Stand-in for androidx.appcompat's TooltipCompat: hands on to View.setTooltipText. */
package androidx.appcompat.widget;

import android.view.View;

public class TooltipCompat {
    public static void setTooltipText(View view, CharSequence tooltipText) {
        view.setTooltipText(tooltipText);
    }
}
