// Stands in for the Cling UPnP library's ServiceType.
package org.fourthline.cling.model.types;

/**
 * A service type, urn:NAMESPACE:service:TYPE:VERSION.
 */
public class ServiceType {

	private final String namespace;
	private final String type;
	private final int version;

	public ServiceType(String namespace, String type, int version) {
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
	 * Reads "urn:NAMESPACE:service:TYPE:VERSION"; any other text becomes the type itself.
	 */
	public static ServiceType valueOf(String s) {
		String[] parts = s == null ? new String[0] : s.trim().split(":");
		if (parts.length >= 4 && parts[0].equals("urn") && parts[2].equals("service"))
			return new ServiceType(parts[1], parts[3], parts.length > 4 ? Integer.parseInt(parts[4]) : 1);
		return new ServiceType(null, s == null ? "" : s.trim(), 1);
	}

	/**
	 * True if this is the same type as that one, at its version or a later one.
	 */
	public boolean implementsVersion(ServiceType that) {
		return that != null && type.equals(that.type)
				&& (namespace == null ? that.namespace == null : namespace.equals(that.namespace))
				&& version >= that.version;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":" + version;
	}
}
