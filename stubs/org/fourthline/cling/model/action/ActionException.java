// Stands in for the Cling UPnP library's ActionException.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.types.ErrorCode;

/**
 * Why an action failed, with its UPnP error code.
 */
public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ActionException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ActionException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode.getDescription() + ". " + message + ".", cause);
		this.errorCode = errorCode.getCode();
	}

	public int getErrorCode() {
		return errorCode;
	}
}
