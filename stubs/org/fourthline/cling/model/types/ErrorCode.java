// Stands in for the Cling UPnP library's ErrorCode.
package org.fourthline.cling.model.types;

/**
 * UPnP control error codes.
 */
public enum ErrorCode {

	ACTION_FAILED(501, "Action failed");

	private final int code;
	private final String description;

	ErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
