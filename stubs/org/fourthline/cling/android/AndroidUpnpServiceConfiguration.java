// Stands in for the Cling UPnP library's AndroidUpnpServiceConfiguration.
package org.fourthline.cling.android;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.NetworkInterface;

/**
 * Network settings of the UPnP stack. The multicast interface is named by the system property
 * cling.network.interface (default "lo"); the search's MX, in seconds, by cling.search.mx (default 3).
 */
public class AndroidUpnpServiceConfiguration {

	public static final String INTERFACE_PROPERTY = "cling.network.interface";
	public static final String SEARCH_MX_PROPERTY = "cling.search.mx";

	protected final WifiManager wifiManager;

	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public NetworkInterface getMulticastInterface() throws IOException {
		String name = System.getProperty(INTERFACE_PROPERTY, "lo");
		NetworkInterface networkInterface = NetworkInterface.getByName(name);
		if (networkInterface == null)
			throw new IOException("No network interface " + name);
		return networkInterface;
	}

	public int getSearchMx() {
		return Integer.getInteger(SEARCH_MX_PROPERTY, 3);
	}
}
