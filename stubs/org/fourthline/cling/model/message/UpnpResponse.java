// Stands in for the Cling UPnP library's UpnpResponse.
package org.fourthline.cling.model.message;

/**
 * The HTTP status of a server's answer.
 */
public class UpnpResponse {

	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getResponseDetails() {
		return "(HTTP " + statusCode + ") " + statusMessage;
	}

	@Override
	public String toString() {
		return getResponseDetails();
	}
}
