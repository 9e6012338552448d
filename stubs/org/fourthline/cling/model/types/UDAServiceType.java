// Stands in for the Cling UPnP library's UDAServiceType.
package org.fourthline.cling.model.types;

/**
 * A service type in the UPnP Forum's namespace, schemas-upnp-org.
 */
public class UDAServiceType extends ServiceType {

	public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

	public UDAServiceType(String type) {
		this(type, 1);
	}

	public UDAServiceType(String type, int version) {
		super(DEFAULT_NAMESPACE, type, version);
	}
}
