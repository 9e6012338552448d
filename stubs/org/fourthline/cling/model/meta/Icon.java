// Stands in for the Cling UPnP library's Icon.
package org.fourthline.cling.model.meta;

import java.net.URI;

/**
 * An icon of a device, known by the URI its description gives.
 */
public class Icon {

	private final URI uri;

	public Icon(URI uri) {
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}
}
