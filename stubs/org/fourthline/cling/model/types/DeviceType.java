// Stands in for the Cling UPnP library's DeviceType.
package org.fourthline.cling.model.types;

/**
 * A device type, urn:NAMESPACE:device:TYPE:VERSION.
 */
public class DeviceType {

	private final String namespace;
	private final String type;
	private final int version;

	public DeviceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Reads "urn:NAMESPACE:device:TYPE:VERSION"; any other text becomes the type itself.
	 */
	public static DeviceType valueOf(String s) {
		String[] parts = s == null ? new String[0] : s.trim().split(":");
		if (parts.length >= 4 && parts[0].equals("urn") && parts[2].equals("device"))
			return new DeviceType(parts[1], parts[3], parts.length > 4 ? Integer.parseInt(parts[4]) : 1);
		return new DeviceType(null, s == null ? "" : s.trim(), 1);
	}

	public String getDisplayString() {
		return type;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":device:" + type + ":" + version;
	}
}
