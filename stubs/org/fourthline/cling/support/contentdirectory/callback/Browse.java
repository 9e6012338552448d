// Stands in for the Cling UPnP library's Browse.
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * The ContentDirectory Browse action. Subclasses read its output arguments in success and hand
 * the parsed DIDL-Lite to received.
 */
public abstract class Browse extends ActionCallback {

	public enum Status {
		NO_CONTENT("No Content"),
		LOADING("Loading..."),
		OK("OK");

		private final String defaultMessage;

		Status(String defaultMessage) {
			this.defaultMessage = defaultMessage;
		}

		public String getDefaultMessage() {
			return defaultMessage;
		}
	}

	public static final long DEFAULT_MAX_RESULTS = 999;

	public Browse(Service service, String objectID, BrowseFlag flag, String filter, long firstResult,
			Long maxResults, SortCriterion... orderBy) {
		super(new ActionInvocation(service, "Browse"));
		actionInvocation.setInput("ObjectID", objectID);
		actionInvocation.setInput("BrowseFlag", flag.toString());
		actionInvocation.setInput("Filter", filter);
		actionInvocation.setInput("StartingIndex", firstResult);
		actionInvocation.setInput("RequestedCount", maxResults == null ? DEFAULT_MAX_RESULTS : maxResults);
		actionInvocation.setInput("SortCriteria", SortCriterion.toString(orderBy));
	}

	@Override
	public void run() {
		updateStatus(Status.LOADING);
		super.run();
	}

	/**
	 * Sees the raw result first; returning false skips the DIDL-Lite handling.
	 */
	public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult) {
		return true;
	}

	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);
}
