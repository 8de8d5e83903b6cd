/*
 * Scans for nearby Wi-Fi networks and joins a WPA-PSK network by SSID and password through the
 * supplied WifiManager. startScan registers a one-shot WifiScanReceiver tagged with a caller-given
 * id and then requests a scan. When results are broadcast, every registered receiver passes the
 * named SSIDs and its id to the listener and unregisters itself.
 */
package com.valdanex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworkManager {

    private WifiManager wifiManager;
    private OnWifiScanCompleteListener onWifiScanCompleteListener;
    private Context context;

    public WifiNetworkManager(Context context, WifiManager wifiManager)
    {
        this.context = context;
        this.wifiManager = wifiManager;
    }

    /**
     * Read when results arrive, not when a scan starts, so replacing it redirects scans already
     * pending; if null, the results are dropped.
     */
    public void setOnWifiScanCompleteListener(OnWifiScanCompleteListener onWifiScanCompleteListener) {
        this.onWifiScanCompleteListener = onWifiScanCompleteListener;
    }


    public void startScan(String callbackUuid) {
        // Register the receiver to wait for the scan to complete
        WifiScanReceiver receiver = new WifiScanReceiver(callbackUuid);
        this.context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.wifiManager.startScan();
    }


    public void connectToWifiNetwork(String ssid, String password) {

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID and passphrase wrapped in double quotes, so
        // ssid abc is stored as "abc".
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + password + "\"";
        int netId = this.wifiManager.addNetwork(wifiConfig);
        // addNetwork returns -1 when the configuration is rejected; the method then returns
        // without touching the current connection.
        if (netId == -1) {
            return;
        }

        this.wifiManager.disconnect();
        // Passing true disables all other configured networks, so reconnect can only join the new
        // one.
        this.wifiManager.enableNetwork(netId, true);
        this.wifiManager.reconnect();
    }

    private class WifiScanReceiver extends BroadcastReceiver {

        private String callbackUuid;

        public WifiScanReceiver(String callbackUuid) {
            this.callbackUuid = callbackUuid;
        }

        public void onReceive(Context c, Intent intent) {

            // Filter out any nameless networks.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            List<ScanResult> filtered = getNamedScanResults(scanResults);

            // Extract an array of the network names from the results list.
            String[] networkNames = new String[filtered.size()];
            for (int index = 0; index < filtered.size(); index++) {
                // Names are copied as getScanResults reports them, so an SSID seen from several
                // access points appears more than once.
                networkNames[index] = filtered.get(index).SSID;
            }

            if (onWifiScanCompleteListener != null) {
                onWifiScanCompleteListener.onEvent(networkNames, callbackUuid);
            }


            // Unregistering after one broadcast stops later scans from triggering this
            // callbackUuid again.
            c.unregisterReceiver(this);
        }


        /**
         * Removes nameless WiFi network SSIDs from the given list of scan results
         */
        private List<ScanResult> getNamedScanResults(List<ScanResult> scanResults) {
            List<ScanResult> filtered = new ArrayList<ScanResult>();
            for (ScanResult result : scanResults) {
                // Entries with a null or empty SSID are dropped, so the array holds no blank
                // names.
                if (result.SSID != null && !result.SSID.isEmpty()) {
                    filtered.add(result);
                }
            }

            return filtered;
        }
    }
}
