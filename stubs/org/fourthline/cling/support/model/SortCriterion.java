// Stands in for the Cling UPnP library's SortCriterion.
package org.fourthline.cling.support.model;

/**
 * One sort key of a Browse, written "+property" or "-property".
 */
public class SortCriterion {

	protected final boolean ascending;
	protected final String propertyName;

	public SortCriterion(boolean ascending, String propertyName) {
		this.ascending = ascending;
		this.propertyName = propertyName;
	}

	public boolean isAscending() {
		return ascending;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public static String toString(SortCriterion[] criteria) {
		StringBuilder sb = new StringBuilder();
		for (SortCriterion criterion : criteria == null ? new SortCriterion[0] : criteria)
			sb.append(sb.length() == 0 ? "" : ",").append(criterion);
		return sb.toString();
	}

	@Override
	public String toString() {
		return (ascending ? "+" : "-") + propertyName;
	}
}
