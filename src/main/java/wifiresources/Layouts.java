/*
 * Holds the Wi-Fi list row's layout id, copied from R.
 */
package wifiresources;

import com.galmelin.drivedownload.R;

/** Resource ids of the Wi-Fi list rows. */
public abstract class Layouts {
    public static int wifi_list_item = R.layout.wifi_list_item;
}
