// Stands in for the Cling UPnP library's ActionCallback.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/**
 * One action call, run by ControlPoint.execute on a worker thread; it reports to success or
 * failure when the server has answered.
 */
public abstract class ActionCallback implements Runnable {

	protected final ActionInvocation actionInvocation;
	protected ControlPoint controlPoint;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	public ActionInvocation getActionInvocation() {
		return actionInvocation;
	}

	public void setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	public void run() {
		UpnpResponse response = controlPoint.send(actionInvocation);
		if (actionInvocation.getFailure() == null)
			success(actionInvocation);
		else
			failure(actionInvocation, response);
	}

	protected void failure(ActionInvocation invocation, UpnpResponse operation) {
		failure(invocation, operation, createDefaultFailureMessage(invocation, operation));
	}

	protected String createDefaultFailureMessage(ActionInvocation invocation, UpnpResponse operation) {
		String message = "Error: ";
		if (invocation.getFailure() != null)
			message += invocation.getFailure().getMessage();
		if (operation != null)
			message += " " + operation.getResponseDetails();
		return message;
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
