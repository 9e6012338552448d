// Stands in for the Cling UPnP library's AndroidUpnpService.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * What a client gets when it binds the UPnP service: the device registry and the control point.
 */
public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
