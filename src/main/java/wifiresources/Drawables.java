/*
 * Holds the Wi-Fi row icon ids, copied from R: open and locked network icons, and four signal
 * icons numbered 0 to 3.
 */
package wifiresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Wi-Fi list rows. */
public abstract class Drawables {
    public static int ic_unlocked = R.drawable.ic_unlocked;
    public static int ic_locked = R.drawable.ic_locked;
    public static int ic_signal_0 = R.drawable.ic_signal_0;
    public static int ic_signal_1 = R.drawable.ic_signal_1;
    public static int ic_signal_2 = R.drawable.ic_signal_2;
    public static int ic_signal_3 = R.drawable.ic_signal_3;
}
