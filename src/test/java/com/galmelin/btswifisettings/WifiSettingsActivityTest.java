/*
 * Checks the Wi-Fi settings screen under Robolectric, with the shadow WifiManager feeding scan
 * results and recording what the screen asks of Wi-Fi. One test feeds five scan results, announces
 * them with a broadcast and checks the list that results: how it is filtered and sorted, its row
 * icons, and the join dialog that adds and enables a network. Another test turns Wi-Fi off and on
 * with the switch and starts a scan. The last test checks that the repeating scan is scheduled on
 * the main looper only while the activity is resumed. Each test enables Wi-Fi itself before
 * building the activity, since the switch must show that state.
 */
package com.galmelin.btswifisettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The system WifiManager, whose Robolectric shadow holds the scan results and the configured
     * and enabled networks.
     */
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    private int iconOf(View row, int id) {
        // Returns the drawable resource an ImageView was filled from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsNetworksStrongestFirstAndJoinsTheTappedOne() {
        wifiManager.setWifiEnabled(true);
        // Five results: an open network at -100, two "Home" access points at -70 and -40, an EAP
        // network at -30, and a nameless one at -20.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Open", "00:00:00:00:00:01", "[ESS]", -100, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:04", "[EAP][ESS]", -30, 2412),
                ShadowScanResult.newInstance("", "00:00:00:00:00:05", "[ESS]", -20, 2412)));
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.onoffswitch)).isChecked());

        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast is only delivered once the main looper is idled, which is when the screen
        // reads the results.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.wifiScanResList);
        // The count line reports all five raw results, not the filtered list.
        assertEquals("Scan found 5 networks.", ((TextView) activity.findViewById(R.id.scanresults)).getText().toString());
        // The EAP and the nameless network are left out; of the two "Home" the stronger stays.
        assertEquals(2, list.getAdapter().getCount());
        // The list is sorted strongest first, so "Home" at -40 comes before "Open" at -100, while
        // the -70 "Home" is dropped as a duplicate.
        ScanResult first = (ScanResult) list.getAdapter().getItem(0);
        assertEquals("Home", first.SSID);
        assertEquals(-40, first.level);
        View homeRow = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) homeRow.findViewById(R.id.ssid_name)).getText().toString());
        assertEquals(R.drawable.ic_locked, iconOf(homeRow, R.id.lock_icon));
        // A level of -40 is shown with the ic_signal_3 icon.
        assertEquals(R.drawable.ic_signal_3, iconOf(homeRow, R.id.signal_icon));
        View openRow = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_unlocked, iconOf(openRow, R.id.lock_icon));

        // Tapping the row opens a dialog titled with the SSID; joining with a password closes it.
        list.performItemClick(homeRow, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.textDialog)).getText().toString());
        ((EditText) dialog.findViewById(R.id.wifiPassword)).setText("secret");
        ((Button) dialog.findViewById(R.id.joinButten)).performClick();
        assertFalse(dialog.isShowing());

        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        // The SSID and the pre-shared key are stored wrapped in double quotes.
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        // The network that was just added is the one the screen enables.
        assertEquals(added.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    @Test
    public void switchTurnsWifiOffAndOnAndScanStartsAScan() {
        wifiManager.setWifiEnabled(true);
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class).setup().get();
        Switch onOff = activity.findViewById(R.id.onoffswitch);
        Button scan = activity.findViewById(R.id.scanButton);

        // Turning Wi-Fi off disables the scan button and resets the result line to the no-results
        // text.
        onOff.performClick();
        assertFalse(wifiManager.isWifiEnabled());
        assertFalse(scan.isEnabled());
        assertEquals(context.getString(R.string.no_scan_results), ((TextView) activity.findViewById(R.id.scanresults)).getText().toString());

        onOff.performClick();
        assertTrue(wifiManager.isWifiEnabled());
        // The scan button is enabled by hand so that the click below is not ignored, whatever the
        // switch does to the button when Wi-Fi comes back.
        scan.setEnabled(true);
        scan.performClick();
        // Starting a scan leaves the button disabled.
        assertFalse(scan.isEnabled());
    }

    @Test
    public void leavingTheScreenStopsTheRepeatingScanAndComingBackStartsIt() {
        wifiManager.setWifiEnabled(true);
        ActivityController<WifiSettingsActivity> controller = Robolectric.buildActivity(WifiSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After startup a future task is pending on the main looper, the repeating scan.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        controller.pause();
        // Pausing removes it, so nothing is left scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        controller.resume();
        // Resuming schedules it again.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
