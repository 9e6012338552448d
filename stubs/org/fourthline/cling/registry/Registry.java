// Stands in for the Cling UPnP library's Registry.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * The remote devices known, by UDN, and the listeners told of their changes.
 */
public class Registry {

	private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();
	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

	public void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices.values());
	}

	public synchronized RemoteDevice getRemoteDevice(String udn) {
		return devices.get(udn);
	}

	public void addDevice(RemoteDevice device) {
		synchronized (this) {
			if (devices.put(device.getUdn(), device) != null)
				return;
		}
		for (RegistryListener listener : listeners)
			listener.remoteDeviceAdded(this, device);
	}

	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		synchronized (this) {
			removed = new ArrayList<RemoteDevice>(devices.values());
			devices.clear();
		}
		for (RemoteDevice device : removed)
			for (RegistryListener listener : listeners)
				listener.remoteDeviceRemoved(this, device);
	}

	public void notifyDiscoveryStart(RemoteDevice device) {
		for (RegistryListener listener : listeners)
			listener.remoteDeviceDiscoveryStarted(this, device);
	}

	public void notifyDiscoveryFailure(RemoteDevice device, Exception ex) {
		for (RegistryListener listener : listeners)
			listener.remoteDeviceDiscoveryFailed(this, device, ex);
	}
}
