package com.valdanex.wifi;

/**
 * Told the names of the networks one scan found, with the callback id the scan was started for.
 */
public interface OnWifiScanCompleteListener {
    void onEvent(String[] wifiNetworks, String callbackUuid);
}
