/*
 * Holds the view ids inside a Wi-Fi row for the network name, the lock icon and the signal icon.
 */
package wifiresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Wi-Fi list rows. */
public abstract class Ids {
    public static int ssid_name = R.id.ssid_name;
    public static int lock_icon = R.id.lock_icon;
    public static int signal_icon = R.id.signal_icon;
}
