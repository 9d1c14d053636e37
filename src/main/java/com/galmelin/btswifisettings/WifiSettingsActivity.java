/*
 * Activity that lists nearby Wi-Fi networks, turns Wi-Fi on and off, and joins a chosen network
 * with a password. Receivers registered in onStart feed scan broadcasts to updateScanResults,
 * which keeps one row per name and security, sorts by signal and hands the rows to the adapter.
 * Tapping a row opens the join dialog, which passes the typed password to connectToNetwork. A
 * shared handler runs a 10-second rescan loop; onPause, the off switch and manual scans clear it.
 * The ignoreScanResults flag links onoffWifi to updateScanResults so one late batch is dropped
 * after switching off.
 */
package com.galmelin.btswifisettings;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WifiSettingsActivity extends AppCompatActivity {

  WifiManager wifiManager;
  ConnectivityManager connectivityManager;
  TextView networkTypeLabel;
  TextView scanResultsText;
  ListView scanResultList;
  WifiListAdapter resultAdapter;
  Switch onOffSwitch;
  Button scanButton;
  Comparator<ScanResult> signalStrengthComparator;
  /**
   * Rebuilt on each update, keyed by SSID plus " " plus capabilities, holding the strongest result
   * seen for that key.
   */
  HashMap<String, ScanResult> uniqueResults;
  BroadcastReceiver scanResultsReceiver;
  BroadcastReceiver connectionReceiver;
  /**
   * Set when the switch turns Wi-Fi off; the next scan broadcast is discarded once and the flag is
   * reset, or it is reset when Wi-Fi is switched back on.
   */
  Boolean ignoreScanResults = false;

  /**
   * Holds only the scan loop's callbacks, so removeCallbacksAndMessages(null) stops every pending
   * scan at once.
   */
  final Handler handler = new Handler();

  /** Starts a scan now if Wi-Fi is on and repeats this every 10 seconds. */
  private void scheduleScan() {
    // The button is disabled only when a scan really started; updateScanResults enables it again
    // when results arrive.
    if (wifiManager.isWifiEnabled() && wifiManager.startScan()) {
      scanButton.setEnabled(false);
    }

    // Reposts itself whether or not a scan started, so the loop runs until the handler is cleared;
    // calling this twice without clearing would run two loops.
    handler.postDelayed(
        () -> {
          scheduleScan();
        },
        10000);
  }

  /**
   * Shows the SSID and a password field; Join dismisses the dialog and passes the typed text,
   * possibly empty, to connectToNetwork, while Cancel only dismisses.
   */
  public void showJoinDialog(ScanResult result) {
    Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.wifi_connect_dialog);
    dialog.setTitle("Join Network");

    TextView dialogText = dialog.findViewById(R.id.textDialog);
    dialogText.setText(result.SSID);

    EditText wifiPassword = dialog.findViewById(R.id.wifiPassword);

    dialog.show();
    Button cancel = dialog.findViewById(R.id.cancelButton);
    cancel.setOnClickListener(
        v -> {
          dialog.dismiss();
        });

    Button join = dialog.findViewById(R.id.joinButten);
    join.setOnClickListener(
        v -> {
          dialog.dismiss();
          connectToNetwork(result, wifiPassword.getText().toString());
        });
  }

  public void connectToNetwork(ScanResult result, String password) {
    // Add the configuration.

    WifiConfiguration conf = new WifiConfiguration();
    // The quoted form is also what the lookup loop below compares against.
    conf.SSID = "\"" + result.SSID + "\"";
    conf.status = WifiConfiguration.Status.ENABLED;
    WifiSecurity.SecurityType securityType = WifiSecurity.securityOf(result);
    // EAP leaves only SSID and status set; updateScanResults filters EAP networks out, so the list
    // never offers them.
    switch (securityType) {
      case EAP:
        break;
      case WEP:
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        // Quoting marks the key as an ASCII string rather than hex digits.
        conf.wepKeys[0] = "\"" + password + "\"";
        break;
      case WPA:
        conf.hiddenSSID = true;
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        conf.preSharedKey = "\"" + password + "\"";
        break;
      // Any other type is joined as an open network with no key.
      default:
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        break;
    }
    // Only the networkId is needed from here on; the entry just added is the one enabled, not an
    // older one with the same SSID.
    int addedNetworkId = wifiManager.addNetwork(conf);
    // Iterate through the list, to find it again.
    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
    // If no saved entry matches both the quoted SSID and the new id, the loop ends without
    // connecting.
    for (WifiConfiguration networkSettings : list) {
      if (networkSettings.SSID != null && networkSettings.SSID.equals("\"" + result.SSID + "\"")
          && networkSettings.networkId == addedNetworkId) {
        // Passing true to enableNetwork disables the other saved networks, so reconnect joins this
        // one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkSettings.networkId, true);
        wifiManager.reconnect();
        break;
      }
    }
  }

  public void updateScanResults() {
    // Exactly one broadcast is dropped before normal updates resume.
    if (ignoreScanResults) {
      // if we had just turned the scanning off, discard some of these, to be sure.
      ignoreScanResults = false;
      return;
    }

    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    List<ScanResult> results = null;
    if (wm != null) {
      results = wm.getScanResults();
    }

    // Counts raw results before hidden, EAP and duplicate entries are removed, so five results
    // where two share a key show "Scan found 5 networks." over four rows.
    String scanSummary = "Scan found " + results.size() + " networks.";
    scanResultsText.setText(scanSummary);

    uniqueResults = new HashMap<String, ScanResult>();

    for (ScanResult result : results) {
      WifiSecurity.SecurityType securityType = WifiSecurity.securityOf(result);
      // An empty SSID is a hidden network, which has no name to show or join.
      if (!result.SSID.isEmpty()) {
        if (WifiSecurity.SecurityType.EAP != securityType) {
          // Several access points with one name collapse to one row: "Home" seen at -70 and -50
          // with equal capabilities keeps the -50 result, while the same name with different
          // security stays a separate row.
          String key = result.SSID + " " + result.capabilities;
          if (!uniqueResults.containsKey(key)) {
            uniqueResults.put(key, result);
          } else if (uniqueResults.get(key).level < result.level) {
            uniqueResults.put(key, result);
          }
        }
      }
    }

    // Order results by signal strength
    List<ScanResult> sortedUniqueList = new ArrayList<ScanResult>(uniqueResults.values());
    Collections.sort(sortedUniqueList, signalStrengthComparator);
    resultAdapter.setResults(sortedUniqueList);
    resultAdapter.notifyDataSetChanged();

    // Pairs with scheduleScan, which disabled the button when the scan began.
    scanButton.setEnabled(true);
  }

  public void updateConnectionInfo() {
    WifiInfo info = wifiManager.getConnectionInfo();
    // The switch has only a default branch, so every state updates the label the same way.
    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
    switch (state) {
      default:
        int ipInteger = info.getIpAddress();
        String ipDotted =
            String.format(
                "%d.%d.%d.%d",
                (ipInteger & 0xff),
                (ipInteger >> 8 & 0xff),
                (ipInteger >> 16 & 0xff),
                (ipInteger >> 24 & 0xff));
        networkTypeLabel.setText(info.getSSID() + " (" + ipDotted + ")");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wifisettings);

    networkTypeLabel = findViewById(R.id.networktypename);
    scanResultsText = findViewById(R.id.scanresults);
    onOffSwitch = findViewById(R.id.onoffswitch);

    scanResultList = findViewById(R.id.wifiScanResList);

    resultAdapter = new WifiListAdapter(this, new ArrayList<ScanResult>());
    scanResultList.setAdapter(resultAdapter);
    scanResultList.setOnItemClickListener(
        (parent, view, position, id) -> {
          Object item = resultAdapter.getItem(position);
          showJoinDialog((ScanResult) item);
        });

    scanButton = findViewById(R.id.scanButton);

    // Arguments are swapped to sort descending, so -40 comes before -80.
    signalStrengthComparator = (a, b) -> Integer.compare(b.level, a.level);

    // Scan results themselves are read through a fresh lookup in updateScanResults, not through
    // this field.
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The repeating scan stops with the screen; onResume starts it again.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The request is asynchronous; onResume goes on and may start scanning before the user
    // answers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String permission = Manifest.permission.ACCESS_FINE_LOCATION;
      if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        this.requestPermissions(new String[] {permission}, 0x57);
      }
    }

    // Same formatting as updateConnectionInfo, which has no null check.
    WifiInfo info = wifiManager.getConnectionInfo();
    if (info != null) {
      int ipInteger = info.getIpAddress();
      String ipDotted =
          String.format(
              "%d.%d.%d.%d",
              (ipInteger & 0xff),
              (ipInteger >> 8 & 0xff),
              (ipInteger >> 16 & 0xff),
              (ipInteger >> 24 & 0xff));
      networkTypeLabel.setText(info.getSSID() + " (" + ipDotted + ")");
    }

    // When Wi-Fi is off the loop is not started and the switch is left as it is; turning the
    // switch on starts it.
    if (wifiManager.isWifiEnabled()) {
      onOffSwitch.setChecked(true);
      scheduleScan();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Register the receiver for scan results broadcast
    this.scanResultsReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent i) {
            updateScanResults();
          }
        };
    // Registered here and removed in onStop, so broadcasts update the screen only while it is
    // started.
    this.registerReceiver(
        scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    this.connectionReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent i) {
            updateConnectionInfo();
          }
        };

    // Receive connectivity changes.
    this.registerReceiver(
        connectionReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
    // One receiver object serves both filters, so the single unregister in onStop removes both.
    this.registerReceiver(connectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
  }

  @Override
  public void onStop() {
    super.onStop();
    this.unregisterReceiver(this.scanResultsReceiver);
    this.unregisterReceiver(connectionReceiver);
  }

  /**
   * Expects v to be the Switch itself and reads its new checked state.
   */
  public void onoffWifi(View v) {
    boolean on = ((Switch) v).isChecked();
    if (on) {
      ignoreScanResults = false;
      wifiManager.setWifiEnabled(true);
      scanButton.setEnabled(true);
      scheduleScan();
    } else {
      // Set before Wi-Fi is disabled so the batch that may still arrive is dropped rather than
      // refilling the cleared list.
      ignoreScanResults = true;
      handler.removeCallbacksAndMessages(null);
      wifiManager.setWifiEnabled(false);
      scanButton.setEnabled(false);

      // Clears the rows at once so networks from before switching off are not left on screen.
      List<ScanResult> emptyList = new ArrayList<>();
      resultAdapter.setResults(emptyList);
      resultAdapter.notifyDataSetChanged();
      scanResultsText.setText(R.string.no_scan_results);
    }
  }

  /**
   * Clearing first restarts the 10-second timer from this tap instead of adding a second loop.
   */
  public void scanWifi(View v) {
    // Remove any other scheduled scans, to prevent doubling up.
    handler.removeCallbacksAndMessages(null);
    scheduleScan();
  }
}
