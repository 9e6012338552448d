// Stands in for the Cling UPnP library's BrowseFlag.
package org.fourthline.cling.support.model;

/**
 * What a Browse returns: the object's own metadata or its direct children.
 */
public enum BrowseFlag {

	METADATA("BrowseMetadata"),
	DIRECT_CHILDREN("BrowseDirectChildren");

	private final String protocolString;

	BrowseFlag(String protocolString) {
		this.protocolString = protocolString;
	}

	@Override
	public String toString() {
		return protocolString;
	}
}
