/*
 * Classifies a scan result's security by substring checks on its capabilities text, falling back
 * to NONE when none of the checked names appear.
 */
package com.galmelin.btswifisettings;

import android.net.wifi.ScanResult;

public abstract class WifiSecurity {

    public enum SecurityType {
        NONE, WEP, WPA, EAP
    }

    static public SecurityType securityOf(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SecurityType.WEP;
        } else if (result.capabilities.contains("WPA")) {
            return SecurityType.WPA;
        } else if (result.capabilities.contains("EAP")) {
            return SecurityType.EAP;
        }

        return SecurityType.NONE;
    }

}
